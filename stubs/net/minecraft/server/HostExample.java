// Stand-in for the game itself (a client with its integrated server): the host example of jobs.md.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.rpgwarehouse.storage.RPGWarehouseMod;

import dev.architectury.event.events.common.CommandRegistrationEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * Loads the mod by class name through the chosen loader's start (like a real loader), starts a
 * server on a world folder, then plays one action per line from standard input and prints what
 * players and the console are told (the host contract at the end of jobs.md).
 */
public class HostExample {
    // The mod is loaded once per process, through one loader (as in the game); later runs reuse it.
    private static String loadedWith;

    private final boolean forge;
    private final MinecraftServer server;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    // The client's level; the client player lives in it.
    private final Level clientLevel = new Level(true);
    private int mouseX;
    private int mouseY;

    public static void main(String[] args) throws Exception {
        String loader = "forge";
        Path world = Path.of("world");
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--loader" -> loader = args[i + 1];
                case "--world" -> world = Path.of(args[i + 1]);
                default -> throw new IllegalArgumentException("unknown argument " + args[i]);
            }
        }
        run(loader, world, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    /** Loads the mod through the loader ("forge" or "neoforge"), starts the server and plays in. */
    public static void run(String loader, Path world, BufferedReader in) throws Exception {
        if (!loader.equals("forge") && !loader.equals("neoforge")) {
            throw new IllegalArgumentException("--loader must be forge or neoforge, not " + loader);
        }
        // Netty and the event bus log through log4j's API; its simple logger avoids a warning
        // about the missing log4j implementation.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        if (loadedWith == null) {
            loadedWith = loader;
            loadMod(loader);
        } else if (!loadedWith.equals(loader)) {
            throw new IllegalStateException("the mod was already loaded through " + loadedWith + " in this process");
        }
        HostExample host = new HostExample(loader.equals("forge"), world);
        String line;
        while ((line = in.readLine()) != null) {
            // A completion request keeps its trailing space: it asks for the next word.
            line = line.stripLeading();
            line = line.startsWith("suggest /") ? line : line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.equals("stop")) {
                break;
            }
            try {
                host.handle(line);
            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                System.out.println("[host] bad arguments: " + line);
            }
        }
        host.stop();
    }

    /** What a loader does: builds the mod's entry class by name, then runs the client setup. */
    private static void loadMod(String loader) throws Exception {
        if (loader.equals("forge")) {
            FMLEnvironment.dist = Dist.CLIENT;
            Class.forName("com.welrolin.forge.WelroLinModForge").getConstructor().newInstance();
            FMLClientSetupEvent setup = new FMLClientSetupEvent();
            FMLClientSetupEvent.getBus(FMLJavaModLoadingContext.get().getModBusGroup()).post(setup);
            setup.runEnqueuedWork();
        } else {
            IEventBus modBus = BusBuilder.builder().build();
            Class.forName("com.welrolin.neoforge.WelroLinModNeoForge").getConstructor(IEventBus.class).newInstance(modBus);
            modBus.post(new RegisterMenuScreensEvent());
        }
    }

    /** Starts the server on the world folder: the starting event, then command registration. */
    private HostExample(boolean forge, Path world) {
        this.forge = forge;
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.player = null;
        minecraft.setScreen(null);
        // The game directory holds the world folder (and config/).
        minecraft.gameDirectory = world.toAbsolutePath().getParent().toFile();

        server = new MinecraftServer(world);
        RPGWarehouseMod.currentServer = server;
        if (forge) {
            ServerStartingEvent.BUS.post(new ServerStartingEvent(server));
            RegisterCommandsEvent.BUS.post(new RegisterCommandsEvent(dispatcher));
        } else {
            LifecycleEvent.SERVER_STARTING.invoker().stateChanged(server);
            CommandRegistrationEvent.EVENT.invoker().register(dispatcher, new CommandBuildContext(),
                    Commands.CommandSelection.INTEGRATED);
        }
    }

    private void stop() {
        Minecraft.getInstance().setScreen(null);
        if (forge) {
            ServerStoppingEvent.BUS.post(new ServerStoppingEvent());
        } else {
            LifecycleEvent.SERVER_STOPPING.invoker().stateChanged(server);
        }
        RPGWarehouseMod.currentServer = null;
    }

    private void handle(String line) {
        boolean suggest = line.startsWith("suggest /");
        if (line.startsWith("/") || suggest) {
            LocalPlayer client = Minecraft.getInstance().player;
            ServerPlayer player = client == null ? null : server.getPlayerList().getPlayer(client.getUUID());
            if (player == null) {
                System.out.println("[host] no client player");
                return;
            }
            CommandSourceStack source = new CommandSourceStack(server, player, player.permissionLevel);
            if (suggest) {
                // As the chat box asks while typing: the dispatcher's completions for the text so far.
                dispatcher.getCompletionSuggestions(dispatcher.parse(line.substring("suggest /".length()), source)).join()
                        .getList().forEach(s -> System.out.println("[suggest] " + s.getText()));
            } else {
                runCommand(line.substring(1), source, "[chat " + player.getScoreboardName() + "] ");
            }
            return;
        }
        String[] a = line.split(" +");
        Screen screen = Minecraft.getInstance().screen;
        switch (a[0]) {
            case "console" -> runCommand(line.substring("console".length()).strip(),
                    new CommandSourceStack(server, null, 4), "[console] ");
            case "join" -> join(a[1], a.length > 2 && a[2].equals("op"));
            case "leave" -> leave(a[1]);
            case "client" -> becomeClient(a[1]);
            case "give" -> give(a[1], a[2], a.length > 3 ? Integer.parseInt(a[3]) : 1);
            case "wh" -> {
                ServerPlayer player = player(a[1]);
                ItemStack stack = stack(a[4], a.length > 5 ? Integer.parseInt(a[5]) : 1);
                if (player != null && stack != null) {
                    RPGWarehouseMod.getAPI().setItemInSlot(player.getUUID(), Integer.parseInt(a[2]), Integer.parseInt(a[3]), stack);
                    RPGWarehouseMod.getAPI().syncOpenMenusForPlayer(player.getUUID());
                }
            }
            case "money" -> {
                ServerPlayer player = player(a[1]);
                if (player != null) {
                    RPGWarehouseMod.getAPI().giveCurrency(player.getUUID(), a[2], Long.parseLong(a[3]));
                }
            }
            case "at" -> {
                ServerPlayer player = player(a[1]);
                Direction facing = Direction.byName(a[5]);
                if (facing == null || facing.getStepY() != 0) {
                    System.out.println("[host] facing must be north, south, east or west");
                } else if (player != null) {
                    player.setPos(new BlockPos(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4])));
                    player.setDirection(facing);
                }
            }
            case "use" -> use(a[1], new BlockPos(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4])));
            case "tick" -> {
                int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                for (int i = 0; i < n; i++) {
                    if (forge) {
                        TickEvent.ServerTickEvent.Post.BUS.post(new TickEvent.ServerTickEvent.Post());
                    } else {
                        dev.architectury.event.events.common.TickEvent.SERVER_POST.invoker().tick(server);
                    }
                }
            }
            case "hover", "click", "type", "key", "scroll", "screen" -> {
                if (screen == null) {
                    System.out.println("[host] no screen open");
                } else {
                    toScreen(screen, a, line);
                }
            }
            default -> System.out.println("[host] unknown action: " + line);
        }
    }

    /** Runs a command line for a source; a syntax error is told to it with the given prefix. */
    private void runCommand(String command, CommandSourceStack source, String errorPrefix) {
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            System.out.println(errorPrefix + e.getMessage());
        } catch (RuntimeException e) {
            // What the game tells the source when a command throws.
            e.printStackTrace();
            System.out.println(errorPrefix + "An unexpected error occurred trying to execute that command");
        }
    }

    private void join(String name, boolean op) {
        if (server.getPlayerList().getPlayerByName(name) != null) {
            System.out.println("[host] " + name + " is already online");
            return;
        }
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, new GameProfile(id, name));
        player.permissionLevel = op ? 4 : 0;
        server.getPlayerList().add(player);
        if (Minecraft.getInstance().player == null) {
            setClient(player);
        }
    }

    private void leave(String name) {
        ServerPlayer player = player(name);
        if (player == null) {
            return;
        }
        LocalPlayer client = Minecraft.getInstance().player;
        if (client != null && client.getUUID().equals(player.getUUID())) {
            // The local client disconnects: its screen closes and there is no client player.
            Minecraft.getInstance().setScreen(null);
            Minecraft.getInstance().player = null;
        }
        player.closeContainer();
        if (forge) {
            PlayerEvent.PlayerLoggedOutEvent.BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        } else {
            dev.architectury.event.events.common.PlayerEvent.PLAYER_QUIT.invoker().quit(player);
        }
        server.getPlayerList().remove(player);
    }

    /** The local client switches to another online player; the open screen closes first. */
    private void becomeClient(String name) {
        ServerPlayer player = player(name);
        if (player == null) {
            return;
        }
        Screen screen = Minecraft.getInstance().screen;
        if (screen != null) {
            screen.onClose();
        }
        LocalPlayer old = Minecraft.getInstance().player;
        if (old != null) {
            ServerPlayer oldServerPlayer = server.getPlayerList().getPlayer(old.getUUID());
            if (oldServerPlayer != null) {
                oldServerPlayer.closeContainer();
            }
        }
        setClient(player);
    }

    /** The client's copy of the player shares its inventory (one process, no sync needed). */
    private void setClient(ServerPlayer player) {
        LocalPlayer client = new LocalPlayer(clientLevel, player.getGameProfile(), player.getInventory());
        client.permissionLevel = player.permissionLevel;
        Minecraft.getInstance().player = client;
    }

    private void give(String name, String itemId, int count) {
        ServerPlayer player = player(name);
        ItemStack stack = stack(itemId, count);
        if (player == null || stack == null) {
            return;
        }
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (inventory.getItem(slot).isEmpty()) {
                inventory.setItem(slot, stack);
                return;
            }
        }
        System.out.println("[host] " + name + "'s inventory is full");
    }

    /** Right-clicks the block at pos with an empty hand, as NAME, on its top face. */
    private void use(String name, BlockPos pos) {
        ServerPlayer player = player(name);
        if (player == null) {
            return;
        }
        BlockState state = server.overworld().getBlockState(pos);
        InteractionResult result = state.useWithoutItem(server.overworld(), player, new BlockHitResult(pos, Direction.UP));
        if (result == InteractionResult.PASS) {
            System.out.println("[host] nothing to use at " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
        }
    }

    /**
     * Input to the open screen, at GUI coordinates. As in the running game, a frame is drawn at the
     * mouse before each input: the screen updates its hovered slot and widgets while drawing.
     */
    private void toScreen(Screen screen, String[] a, String line) {
        if (a[0].equals("hover") || a[0].equals("click") || a[0].equals("scroll")) {
            mouseX = Integer.parseInt(a[1]);
            mouseY = Integer.parseInt(a[2]);
        }
        syncMenu();
        frame(screen);
        switch (a[0]) {
            case "click" -> {
                int button = a.length > 3 ? Integer.parseInt(a[3]) : 0;
                screen.mouseClicked(new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(button, 0)), false);
            }
            case "type" -> {
                String text = line.length() > 5 ? line.substring(5) : "";
                text.codePoints().forEach(c -> screen.charTyped(new CharacterEvent(c, 0)));
            }
            case "key" -> screen.keyPressed(new KeyEvent(Integer.parseInt(a[1]), 0, 0));
            case "scroll" -> screen.mouseScrolled(mouseX, mouseY, 0, Double.parseDouble(a[3]));
            case "screen" -> System.out.print(frame(screen).dump());
            default -> {
            }
        }
    }

    /** The game's menu sync (each tick): the client's open menu gets the server menu's slot contents. */
    private void syncMenu() {
        LocalPlayer client = Minecraft.getInstance().player;
        ServerPlayer player = client == null ? null : server.getPlayerList().getPlayer(client.getUUID());
        if (player != null && player.containerMenu.containerId == client.containerMenu.containerId
                && player.containerMenu.slots.size() == client.containerMenu.slots.size()) {
            for (int i = 0; i < player.containerMenu.slots.size(); i++) {
                client.containerMenu.slots.get(i).set(player.containerMenu.slots.get(i).getItem().copy());
            }
        }
    }

    private GuiGraphicsExtractor frame(Screen screen) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(screen.width, screen.height);
        screen.extractRenderState(graphics, mouseX, mouseY, 0);
        return graphics;
    }

    /** The online player with that name, or null (told). */
    private ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) {
            System.out.println("[host] " + name + " is not online");
        }
        return player;
    }

    /** N of the item with that id ("minecraft:diamond" or "diamond"), or null (told). */
    private static ItemStack stack(String itemId, int count) {
        Identifier id = Identifier.tryParse(itemId);
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
            System.out.println("[host] unknown item " + itemId);
            return null;
        }
        return new ItemStack(BuiltInRegistries.ITEM.getValue(id), count);
    }
}
