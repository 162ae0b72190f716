/*
 * Stand-in for the PelsaTec Java analyzer core (pvs-studio.jar), which is a separate program
 * and not part of this repository. It lets the Maven and Gradle plugins run end to end:
 * it reads the settings file given by --cfg and
 * - with "check-license": answers that the license is not valid (no key is ever accepted);
 * - with "convert": "toSuppress": turns the report "src-convert" into a suppress file;
 * - otherwise (an analysis): refuses the license with return code 52.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class PvsStudioCoreStandIn {

    private static final int INVALID_CONFIG = 51;
    private static final int INVALID_LICENSE = 52;

    public static void main(String[] args) throws Exception {
        JsonObject cfg = new JsonObject();
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--cfg")) {
                try (Reader reader = Files.newBufferedReader(Paths.get(args[i + 1]), StandardCharsets.UTF_8)) {
                    cfg = JsonParser.parseReader(reader).getAsJsonObject();
                }
            }
        }

        if (bool(cfg, "check-license")) {
            JsonObject license = new JsonObject();
            license.addProperty("valid", false);
            license.addProperty("status", "Invalid");
            license.addProperty("type", "");
            license.addProperty("timeout", 0);
            System.out.println(license);
            System.exit(0);
        }

        if ("toSuppress".equals(string(cfg, "convert"))) {
            System.exit(toSuppress(cfg));
        }

        System.out.println("The license is not valid: the analysis was not run.");
        System.exit(INVALID_LICENSE);
    }

    private static int toSuppress(JsonObject cfg) throws Exception {
        Path project = Paths.get(cfg.has("project") ? string(cfg, "project") : ".");
        String src = string(cfg, "src-convert");
        JsonArray warnings;
        try (Reader reader = Files.newBufferedReader(project.resolve(src == null ? "" : src), StandardCharsets.UTF_8)) {
            warnings = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("warnings");
        } catch (Exception e) {
            System.out.println("Unable to read the report to convert: " + src);
            return INVALID_CONFIG;
        }

        String dst = string(cfg, "dst-convert") != null ? string(cfg, "dst-convert") : string(cfg, "suppress-base");
        Path dstPath = project.resolve(dst);
        if (dstPath.getParent() != null) {
            Files.createDirectories(dstPath.getParent());
        }
        JsonObject suppressed = new JsonObject();
        suppressed.add("suppressed", warnings == null ? new JsonArray() : warnings);
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try (Writer writer = Files.newBufferedWriter(dstPath, StandardCharsets.UTF_8)) {
            gson.toJson(suppressed, writer);
        }
        System.out.println(suppressed.getAsJsonArray("suppressed").size() + " messages were written to " + dstPath);
        return 0;
    }

    private static String string(JsonObject cfg, String key) {
        JsonElement value = cfg.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static boolean bool(JsonObject cfg, String key) {
        JsonElement value = cfg.get(key);
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }
}
