/*
 * Records which classes of each jar were and were not swazzled during a build, and turns them into
 * a JSON rules file in the project directory that later builds read to skip work. The constructor
 * loads any existing rules file at once, so shouldSkipJar and shouldSkipClass answer from the
 * rules of the previous build. The add methods fill two sorted maps as classes are processed, and
 * saveSwazzlingRules then writes the unswazzled map after collapsing every jar with no swazzled
 * class to a single wildcard. deleteSwazzlingRulesFile drops both the file and the loaded rules.
 */
package io.embrace.android.gradle.swazzler.plugin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.gradle.api.Project;

/**
 * Utility class used to generate Smart Swazzling rules and utilize previously generated rules.
 */
public class SmartSwazzlingManager {
    private static final String SWAZZLING_RULES_PATH = "%s/embrace-swazzling-rules.json";
    private static final String JAR_WILDCARD = "*";

    private static final Logger logger = Logger.newLogger(SmartSwazzlingManager.class);
    private final Project project;

    /**
     * Sorted map and sets keep the saved JSON in a stable key and class order from one build to
     * the next.
     */
    private TreeMap<String, TreeSet<String>> unswazzledElements = new TreeMap<>();
    /**
     * Only its keys are read, to learn which jars had at least one swazzled class.
     */
    private TreeMap<String, TreeSet<String>> swazzledElements = new TreeMap<>();
    /**
     * Rules read from the previous build; this can be null after loading, which is why both skip
     * checks test for null first.
     */
    private HashMap<String, HashSet<String>> swazzlingRules = new HashMap<>();

    public SmartSwazzlingManager(Project project) {
        this.project = project;
        loadSwazzlingRules();
    }

    public void addUnswazzledClass(String jarPackage, String clazz) {
        if(jarPackage == null) {
            logger.debug(String.format("Skipping adding class {%s} to unswazzledClassed; null artifact", clazz));
            return;
        }
        try {
            // The first class seen for a jar creates its set; later classes are added to it, and
            // duplicates collapse in the set.
            if (unswazzledElements.get(jarPackage) == null) {
                TreeSet<String> clazzes = new TreeSet<>();
                clazzes.add(clazz);
                unswazzledElements.put(jarPackage, clazzes);
            } else {
                unswazzledElements.get(jarPackage).add(clazz);
            }
        }
        catch(Exception e) {
            logger.info(String.format("Failed updating unswazzled Jar package set {%s} with class {%s}", jarPackage, clazz), e);
        }
    }

    public void addSwazzledClass(String jarPackage, String clazz) {
        if(jarPackage == null) {
            logger.debug(String.format("Skipping adding class {%s} to swazzledClasses; null artifact", clazz));
            return;
        }
        try {
            if (swazzledElements.get(jarPackage) == null) {
                TreeSet<String> clazzes = new TreeSet<>();
                clazzes.add(clazz);
                swazzledElements.put(jarPackage, clazzes);
            } else {
                swazzledElements.get(jarPackage).add(clazz);
            }
        }
        catch(Exception e) {
            logger.info(String.format("Failed updating swazzled Jar package set {%s} with class {%s}", jarPackage, clazz), e);
        }
    }

    private String getSwazzlingRulesFilePath() {
        return String.format(SWAZZLING_RULES_PATH, project.getProjectDir().getAbsolutePath());
    }

    /**
     * Deletes the rules file and drops the rules loaded from it, so that the rest of the build
     * skips nothing that they named.
     */
    public void deleteSwazzlingRulesFile() {
        // Cleared before the delete is attempted, so the skip checks return false for the rest of
        // the build even when the file cannot be removed.
        swazzlingRules = new HashMap<>();
        try {
            Files.delete(Paths.get(getSwazzlingRulesFilePath()));
        }
        catch(NoSuchFileException ignored) {
            logger.info("Cannot delete swazzling rules file since it does not exist.");
        }
        catch(IOException e) {
            logger.info("Failed deleting swazzling rules", e);
        }
    }

    public void saveSwazzlingRules() {
        // Rewrites the recorded sets in place, so calling this twice writes the same result; for
        // unswazzled {"a.jar":[X,Y], "b.jar":[Z]} and swazzled {"a.jar":[W]}, the file gets
        // {"a.jar":[X,Y], "b.jar":["*"]}.
        for(Map.Entry<String, TreeSet<String>> artifact : unswazzledElements.entrySet()) {
            if(!swazzledElements.containsKey(artifact.getKey())) {
                artifact.getValue().clear();
                artifact.getValue().add(JAR_WILDCARD);
            }
        }
        final File swazzlingRulesFile = new File(getSwazzlingRulesFilePath());
        // Overwrites any existing rules file; a write failure stops the build with a
        // SwazzlerException.
        try (final FileWriter fileWriter = new FileWriter(swazzlingRulesFile)) {
            fileWriter.write(new GsonBuilder()
                    .setPrettyPrinting()
                    .create()
                    .toJson(unswazzledElements));

            fileWriter.flush();
        }
        catch(IOException e) {
            throw new SwazzlerException("Writing the swazzling rules file failed.", e);
        }
    }

    private void loadSwazzlingRules() {
        try (final FileReader rulesFileReader = new FileReader(getSwazzlingRulesFilePath())){
            Gson gson = new Gson();

            // Gson can yield null instead of a map, for example when the file holds only the JSON
            // null literal.
            swazzlingRules = gson.fromJson(rulesFileReader, new TypeToken<HashMap<String, HashSet<String>>>() {}.getType());
            logger.info("Smart swazzling rules found.");
        }
        catch(JsonIOException | JsonSyntaxException e) {
            // A file that cannot be decoded leaves the rules as they were and only logs a warning.
            logger.warn(String.format("Failed decoding Swazzling Rules File %s ; skipping step.", e));
        }
        catch(IOException | NoClassDefFoundError ignored) {
            logger.info("Smart swazzling rules not found; skipping step.");
        }

    }

    public boolean shouldSkipJar(String jarInput) {
        if(swazzlingRules == null) {
            return false;
        }
        // A jar is skipped whole only when its rule set is exactly the wildcard; a set such as [X,
        // "*"] does not qualify.
        return swazzlingRules.containsKey(jarInput) && swazzlingRules.get(jarInput).size() == 1 && swazzlingRules.get(jarInput).contains(JAR_WILDCARD);
    }

    public boolean shouldSkipClass(String jarPackage, String name) {
        if(swazzlingRules == null) {
            return false;
        }
        // Checks a single class name against the jar's saved unswazzled set; a jar with the
        // wildcard rule matches only a class literally named "*".
        return swazzlingRules.containsKey(jarPackage) && swazzlingRules.get(jarPackage).contains(name);
    }
}
