/*
 * Loads the global configuration once, at construction, and falls back to a default GlobalConfig
 * when the file is missing, empty or not valid JSON. Other read failures are wrapped in an
 * unchecked PelsaTecException. Callers can then reconcile it with a local AnalyzerConfig, save it
 * back, or derive an AnalyzerConfig from it.
 */
package com.pelsatec.config;

import com.google.gson.JsonParseException;
import com.pelsatec.AnalyzerConfig;
import com.pelsatec.GlobalConfig;
import com.pelsatec.PelsaTecException;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.mutable.MutableBoolean;

public class GlobalConfigService {

    private final ConfigReader<GlobalConfig> configReader;

    public final GlobalConfig globalConfig;

    public GlobalConfigService(String pathToGlobalConfig) {
        this(Paths.get(pathToGlobalConfig));
    }

    public GlobalConfigService(Path pathToGlobalConfig) {
        this.configReader = new ConfigReader<>(pathToGlobalConfig, GlobalConfig.class);

        if (configReader.exists()) {
            GlobalConfig temp;


            try {
                temp = configReader.read();
            } catch (ConfigReader.InvalidFormatException | JsonParseException ex) {
                // An empty or unparsable config falls back to defaults
                temp  = new GlobalConfig();
            } catch (IOException ex) {
                throw new PelsaTecException("Error reading global.json", ex);
            }

            this.globalConfig = temp;
        } else {
            this.globalConfig = new GlobalConfig();
        }
    }

    public boolean syncWithLocal(AnalyzerConfig localConfig) {
        MutableBoolean isDirty = new MutableBoolean();
        // The two merges run in opposite directions and share one marker, which starts false, so
        // the result is true if either pass marked a change.
        ConfigMerger.merger(globalConfig).dirtyMarker(isDirty).merge(localConfig);
        ConfigMerger.merger(localConfig).dirtyMarker(isDirty).merge(globalConfig);
        return isDirty.booleanValue();
    }

    public void save() throws IOException, JsonParseException {
        configReader.write(globalConfig);
    }

    public AnalyzerConfig getAsAnalyzerConfig() {
        // Starting from a blank config means the result holds only what the merge copies from the
        // global config.
        AnalyzerConfig config = AnalyzerConfig.blankConfig();
        ConfigMerger.merger(globalConfig).merge(config);
        return config;
    }
}
