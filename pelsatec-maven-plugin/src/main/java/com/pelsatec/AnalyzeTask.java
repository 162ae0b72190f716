/*
 * Builds a JSON description of every Gradle project in the build, including the root, for the
 * analyzer task named pvsAnalyze. jsonProject walks all projects and adds one module per Java
 * source set, then one module for the project itself. The project module's sources come from the
 * Android resolver, for Android projects without a Java plugin, plus any extra paths from the
 * pelsaTecAdditionalSources property. Each module records absolute source, test and classpath
 * paths, and lists as generated any sources that lie under the build directory. run forces child
 * projects to be evaluated before the inherited executeTask consumes this description.
 */
package com.pelsatec;

import com.pelsatec.android.AndroidProjectResolver;

import java.io.File;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.gradle.api.Project;
import org.gradle.api.tasks.SourceSet;
import org.gradle.api.tasks.SourceSetContainer;
import org.gradle.api.tasks.TaskAction;
import org.jetbrains.annotations.NotNull;

public class AnalyzeTask extends PvsGradleTask implements MavenGradlePluginTask {
    public static final String TASK_NAME = "pvsAnalyze";

    @Override
    public @NotNull String taskName() {
        return TASK_NAME;
    }

    @Override
    public @NotNull JsonProject jsonProject() {
        JsonProject jsonProject = new JsonProject();

        // For each project, the source-set modules are added before the project's own module, so
        // modules appear in that order within each project.
        for (Project project : getProject().getAllprojects()) {
            addSourceSetModules(project, jsonProject);
            addProjectModule(project, jsonProject);
        }

        return jsonProject;
    }

    private void addSourceSetModules(@NotNull final Project project, @NotNull final JsonProject jsonProject) {
        // Projects without a sourceSets property, such as ones with no Java plugin applied,
        // contribute no source-set modules.
        if (!project.hasProperty("sourceSets")) return;
        final SourceSetContainer sourceSetContainer = (SourceSetContainer) project.property("sourceSets");
        if (sourceSetContainer == null) return;

        for (SourceSet sourceSet : sourceSetContainer) {
            final Set<File> sources = sourceSet.getAllJava().getFiles();
            final Set<File> testSources = new HashSet<>();
            // Only a source set named exactly "test" reports its files as tests. Those files also
            // stay in sources. A project "app" with main and test sets yields modules "app.main",
            // with empty tests, and "app.test".
            if ("test".equals(sourceSet.getName())) {
                testSources.addAll(sourceSet.getAllJava().getFiles());
            }
            final Set<File> classpath = new HashSet<>(sourceSet.getCompileClasspath().getFiles());
            jsonProject.modules.add(new JsonModule(
                    project.getName() + "." + sourceSet.getName(),
                    project.getProjectDir().getAbsolutePath(),
                    toAbsolutePaths(sources),
                    toAbsolutePaths(testSources),
                    toAbsolutePaths(classpath),
                    resolveGeneratedSources(project, sources)
            ));
        }
    }

    private void addProjectModule(@NotNull final Project project, @NotNull final JsonProject jsonProject) {
        final Set<File> sources = new HashSet<>();
        final Set<File> classpath = new HashSet<>();

        final boolean isJavaModule = project.getPlugins().hasPlugin("java-library")
                || project.getPlugins().hasPlugin("java");

        // A project with both the android property and a java or java-library plugin is not
        // resolved as Android.
        if (project.hasProperty("android") && !isJavaModule) {
            try {
                final AndroidProjectResolver resolver = new AndroidProjectResolver(project);
                sources.addAll(resolver.resolveSources());
                classpath.addAll(resolver.resolveClasspath());
            } catch (Exception ex) {
                // Resolver failures are reported here rather than rethrown, so the module is still
                // added with whatever sources and classpath were collected before the error.
                printExampleMessageAndSetTaskException(new PelsaTecException("Error when retrieving information about projects", ex));
            }
        }
        // Extra sources are added whether or not the Android branch ran.
        addAdditionalSources(project, sources);
        
        jsonProject.modules.add(new JsonModule(
                project.getName(),
                project.getProjectDir().getAbsolutePath(),
                toAbsolutePaths(sources),
                new HashSet<>(), // no test files for other modules
                toAbsolutePaths(classpath),
                resolveGeneratedSources(project, sources)
        ));
    }

    private void addAdditionalSources(@NotNull final Project project,
                                      @NotNull final Set<File> sources) {
        if (!project.hasProperty("pelsaTecAdditionalSources")) return;
        String additionalSources = (String) project.property("pelsaTecAdditionalSources");
        if (additionalSources == null) return;
        // The value is split on commas and each entry is trimmed. With project dir /p, "gen/src,
        // /abs/x" adds /p/gen/src and /abs/x.
        for (String addPath : additionalSources.split(",")) {
            final File pathFile = new File(addPath.trim());
            if (pathFile.isAbsolute()) {
                sources.add(pathFile);
            } else {
                sources.add(new File(project.getProjectDir().getAbsolutePath(), addPath.trim()).getAbsoluteFile());
            }
        }
    }

    private Set<String> resolveGeneratedSources(@NotNull final Project project,
                                                @NotNull final Set<File> sources) {
        // Path.startsWith compares whole path elements, so /p/build/gen/A.java matches build dir
        // /p/build but /p/build2/A.java does not.
        final Path buildDir = project.getBuildDir().toPath();
        return sources.stream()
                .map(File::toPath)
                .map(Path::toAbsolutePath)
                .filter(it -> it.startsWith(buildDir))
                .map(Path::toString)
                .collect(Collectors.toSet());
    }

    private Set<String> toAbsolutePaths(@NotNull final Set<File> files) {
        return files.stream()
                .map(File::getAbsolutePath)
                .collect(Collectors.toSet());
    }

    @Override
    public @NotNull AnalyzerConfig configFromBuildSystemScript() {
        return getProject().getExtensions().getByType(AnalyzerConfig.class);
    }

    @Override
    public @NotNull MavenGradlePluginAnalyzeTaskConverter taskParameterConverter() {
        return new MavenGradlePluginAnalyzeTaskConverter(new GradleTaskParametersProvider(getProject()));
    }

    @TaskAction
    void run() {
        // Child projects are evaluated first so their plugins, source sets and properties exist
        // when jsonProject reads them.
        getProject().evaluationDependsOnChildren();
        executeTask();
    }
}
