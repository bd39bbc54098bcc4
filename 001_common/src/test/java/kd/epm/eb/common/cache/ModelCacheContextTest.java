/*
 * Checks the model cache of model 1 against the example data. It tests how a range code expands
 * from a member, and how lookups by number or id differ between the base tree and view 20. The
 * script is loaded once before all tests run.
 */
package kd.epm.eb.common.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs on the example's data: base tree E > E01 > (E0101, E0102), E > E02; view 20 E > E01 > (E0101, E02), E > E03. */
class ModelCacheContextTest {

    @BeforeAll
    static void loadData() throws IOException {
        DB.reset();
        // The script path is relative to the working directory, so the tests must run from the
        // module directory.
        try (FileReader data = new FileReader("../example/data.sql")) {
            DB.runScript(data);
        }
    }

    /**
     * Returns the sorted numbers of the members that the range expands to from E01 in the given
     * view, so the assertions do not depend on cache order.
     */
    private static List<String> range(Long viewId, int range) {
        return ModelCacheContext.getOrCreate(1L).getMember("Entity", viewId, "E01", range).stream()
            .map(BaseCache::getNumber).sorted().collect(Collectors.toList());
    }

    @Test
    void rangesExpandInTheView() {
        // In the view tree, range 10 yields E01 alone, 20 yields its view children E0101 and E02,
        // and 30 yields all three.
        assertEquals(List.of("E01"), range(20L, 10));
        assertEquals(List.of("E0101", "E02"), range(20L, 20));
        assertEquals(List.of("E01", "E0101", "E02"), range(20L, 30));
        // View 0 reads the base tree, where E01's children are E0101 and E0102, and range 40
        // yields exactly those two.
        assertEquals(List.of("E0101", "E0102"), range(0L, 40));
        // Range 50 from the root E in view 20 returns E and every member under it in the view.
        assertEquals(List.of("E", "E01", "E0101", "E02", "E03"), ModelCacheContext.getOrCreate(1L)
            .getMember("Entity", 20L, "E", 50).stream().map(BaseCache::getNumber).sorted().collect(Collectors.toList()));
    }

    @Test
    void membersAreLookedUpInTheirView() {
        Dimension entity = ModelCacheContext.getOrCreate(1L).getDimension("Entity");
        // A null view looks in the base tree, which contains E0102; view 20 does not contain it.
        assertEquals(103L, entity.getMember(null, "E0102").getId());
        assertNull(entity.getMember(20L, "E0102"));
        // Member 104 has parent 101 in view 20 but parent 100 in the base tree, so a parent is
        // taken from the tree of the given view.
        assertEquals(101L, entity.getMember(20L, 104L).getParentId());
        assertEquals(100L, entity.getMember(0L, 104L).getParentId());
    }
}
