/*
 * Tests two pieces of config handling. ConfigMerger copies fields into a target AnalyzerConfig
 * from an ordered list of sources, and a dirty marker reports whether anything changed.
 * GlobalConfigService loads a JSON global config from a file and syncs it with a local config both
 * ways. The tests follow values through merge, save and reload, and finally load a truncated file.
 */
package com.pelsatec.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelsatec.AnalyzerConfig;
import com.pelsatec.GlobalConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigMergerTest {

    @Test
    void fillsOnlyUnsetFieldsFromTheFirstSourceThatHasThem() {
        AnalyzerConfig first = AnalyzerConfig.blankConfig();
        first.timeout = 1;
        first.setUserName("first");
        AnalyzerConfig second = AnalyzerConfig.blankConfig();
        second.timeout = 2;
        second.threadsNum = 2;
        second.outputType = "xml";
        AnalyzerConfig target = AnalyzerConfig.blankConfig();
        target.outputType = "json";
        MutableBoolean dirty = new MutableBoolean();

        // timeout is unset in the target; first has 1 and second 2, so 1 is copied. threadsNum
        // exists only in second, giving 2. The target's own "json" outputType is kept over
        // second's "xml". javaPath is in no source and stays null.
        ConfigMerger.merger(first, second).dirtyMarker(dirty).merge(target);

        assertEquals(1, target.timeout);
        assertEquals(2, target.threadsNum);
        assertEquals("json", target.outputType);
        assertEquals("first", target.getUserName());
        assertNull(target.javaPath);
        assertTrue(dirty.booleanValue());

        // A second merge into the already filled target copies nothing, so the new marker stays
        // false.
        MutableBoolean clean = new MutableBoolean();
        ConfigMerger.merger(first, second).dirtyMarker(clean).merge(target);
        assertFalse(clean.booleanValue());
    }

    @Test
    void syncsTheGlobalConfigWithTheLocalOneBothWays(@TempDir Path temp) throws Exception {
        Path file = temp.resolve("global.json");
        // The file uses the key "threads", which loads into threadsNum of the global config.
        Files.writeString(file, "{\"timeout\": 5, \"threads\": 4}");
        GlobalConfigService service = new GlobalConfigService(file);
        AnalyzerConfig local = AnalyzerConfig.blankConfig();
        local.threadsNum = 8;
        local.javaPath = "/opt/java";
        local.jvmArguments = Collections.singletonList("-Xmx1g");

        // Sync fills the local timeout 5 from the file while keeping the local threadsNum 8. It
        // fills the global javaPath and jvmArguments from the local config, and the global
        // threadsNum 4 is kept. The returned true reports that something changed, and save()
        // writes it out.
        assertTrue(service.syncWithLocal(local));
        service.save();

        assertEquals(5, local.timeout);
        assertEquals(8, local.threadsNum);
        GlobalConfig saved = new GlobalConfigService(file).globalConfig;
        assertEquals(4, saved.threadsNum);
        assertEquals("/opt/java", saved.javaPath);
        assertEquals(Collections.singletonList("-Xmx1g"), saved.jvmArguments);
        // Syncing the same local config against the reloaded file changes nothing and returns
        // false.
        assertFalse(new GlobalConfigService(file).syncWithLocal(local));
        assertEquals(5, new GlobalConfigService(file).getAsAnalyzerConfig().timeout);

        // A truncated JSON file loads without an exception, leaving timeout null.
        Files.writeString(file, "{\"timeout\": ");
        assertNull(new GlobalConfigService(file).globalConfig.timeout);
    }
}
