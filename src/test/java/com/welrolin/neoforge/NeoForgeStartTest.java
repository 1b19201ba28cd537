package com.welrolin.neoforge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrolin.HostScript;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NeoForgeStartTest {

    @Test
    void categoryListNamesTheSeededCategories(@TempDir Path dir) {
        String out = HostScript.run("neoforge", dir.resolve("world"),
                "join Op1 op", "/rpg_auctionhouse admin category list");
        for (String category : List.of("Weapons", "Armor", "Tools", "Blocks", "Resources", "Uncategorized")) {
            assertTrue(out.contains("[chat Op1] - " + category + "\n"), category);
        }
    }
}
