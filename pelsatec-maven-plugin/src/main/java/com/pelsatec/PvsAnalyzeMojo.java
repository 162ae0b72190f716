/*
 * Runs the analyzer once for a whole Maven reactor. jsonProject walks every reactor module and
 * gathers its source roots from four places: the compiler roots, the pelsaTecAdditionalSources
 * property, build-helper-maven-plugin executions and the default generated-sources directories,
 * together with its compile and test classpath. Each module becomes a JsonModule, and executeTask,
 * inherited from PvsMavenMojo, merges the configuration and hands this project to the analyzer
 * core. Paths are held in sets, so a root reported by more than one place is listed once.
 */
package com.pelsatec;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.maven.artifact.DependencyResolutionRequiredException;
import org.apache.maven.model.Plugin;
import org.apache.maven.model.PluginExecution;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.jetbrains.annotations.NotNull;

/**
 * aggregator gives one invocation access to all reactor projects, and the TEST resolution scope
 * makes Maven resolve test classpath elements before jsonProject reads them.
 */
@Mojo(name = PvsAnalyzeMojo.TASK_NAME, aggregator = true, inheritByDefault = false,
        requiresDependencyResolution = ResolutionScope.TEST, defaultPhase = LifecyclePhase.TEST)
public class PvsAnalyzeMojo extends PvsMavenMojo {

    public static final String TASK_NAME = "pvsAnalyze";

    @Parameter(defaultValue = "${reactorProjects}", readonly = true)
    private List<MavenProject> reactorProjects;

    /**
     * Filled from the plugin's <analyzer> block in the POM and returned unchanged as the build
     * script config.
     */
    @Parameter
    private final AnalyzerConfig analyzer = AnalyzerConfig.blankConfig();

    /**
     * Relative paths resolve against the module's base directory, not the working directory:
     * "src/extra" in module /repo/core becomes /repo/core/src/extra before Utils.absolutePath;
     * absolute paths are added as given.
     */
    private void addStringPath(MavenProject project, String path, Set<String> sources) {
        File pathFile = new File(path);
        if (pathFile.isAbsolute()) {
            sources.add(path);
        } else {
            pathFile = new File(project.getBasedir(), path);
            sources.add(Utils.absolutePath(pathFile.getAbsolutePath()));
        }
    }

    private void addSourcesFromExecution(MavenProject project, PluginExecution execution, Set<String> sources) {
        if (execution == null) {
            return;
        }

        // Only an Xpp3Dom configuration is read; any other type, or a missing <sources> element,
        // adds nothing.
        Object configuration = execution.getConfiguration();
        if (!(configuration instanceof Xpp3Dom)) {
            return;
        }

        Xpp3Dom configurationDom = (Xpp3Dom) configuration;
        Xpp3Dom sourcesDom = configurationDom.getChild("sources");
        if (sourcesDom == null) {
            return;
        }

        for (Xpp3Dom sourceDom: sourcesDom.getChildren()) {
            String path = sourceDom.getValue();
            addStringPath(project, path, sources);
        }
    }

    private void addSourcesFromBuildHelperPlugin(MavenProject project, Set<String> mainSources, Set<String> testSources) {
        // Looked up by its groupId:artifactId key; modules without this plugin contribute no extra
        // roots.
        Plugin helperPlugin = project.getBuild().getPluginsAsMap().get("org.codehaus.mojo:build-helper-maven-plugin");
        if (helperPlugin == null) {
            return;
        }

        for (PluginExecution execution: helperPlugin.getExecutions()) {
            // One execution may list both goals, in which case its sources go into both sets.
            if (execution.getGoals().contains("add-source")) {
                addSourcesFromExecution(project, execution, mainSources);
            }

            if (execution.getGoals().contains("add-test-source")) {
                addSourcesFromExecution(project, execution, testSources);
            }
        }
    }

    private void addSourcesFromDefaultGeneratedDirs(MavenProject project, Set<String> mainSources, Set<String> testSources) {
        // Only directories that already exist are added, so generated code is included only if it
        // was produced before the analysis.
        File generatedSourcesDir = new File(project.getBuild().getDirectory(), "generated-sources");
        if (generatedSourcesDir.exists()) {
            mainSources.add(generatedSourcesDir.getPath());
        }

        File generatedTestSourcesDir = new File(project.getBuild().getDirectory(), "generated-test-sources");
        if (generatedTestSourcesDir.exists()) {
            testSources.add(generatedTestSourcesDir.getPath());
        }
    }

    private Set<String> getSourcesFromPelsaTecAdditionalProperty(MavenProject project) {
        Set<String> sources = new HashSet<>();

        // Entries are comma separated and trimmed, so "gen, /opt/src" yields <basedir>/gen and
        // /opt/src.
        String additionalSources = project.getProperties().getProperty("pelsaTecAdditionalSources");
        if (additionalSources != null) {
            String[] elements = additionalSources.split(",");
            for (String e: elements) {
                String path = e.trim();
                addStringPath(project, path, sources);
            }
        }

        return sources;
    }

    @Override
    @NotNull
    public JsonProject jsonProject() {
        JsonProject jsonProject = new JsonProject();

        for (MavenProject p : reactorProjects) {
            try {
                String dir = p.getBasedir().getPath();

                Set<String> mainSources = new HashSet<>();
                mainSources.addAll(p.getCompileSourceRoots());
                mainSources.addAll(getSourcesFromPelsaTecAdditionalProperty(p));

                // Test roots stay in their own set so the module can mark which part of
                // fullSources is test code.
                Set<String> testSources = new HashSet<>(p.getTestCompileSourceRoots());

                addSourcesFromBuildHelperPlugin(p, mainSources, testSources);
                addSourcesFromDefaultGeneratedDirs(p, mainSources, testSources);

                Set<String> fullSources = new HashSet<>();
                fullSources.addAll(mainSources);
                fullSources.addAll(testSources);

                Set<String> classpath = new HashSet<>();
                // These calls need resolved dependencies; otherwise Maven throws
                // DependencyResolutionRequiredException, handled below.
                classpath.addAll(p.getCompileClasspathElements());
                classpath.addAll(p.getTestClasspathElements());

                // The module's own output directories are dropped so the compiled classes of the
                // analyzed sources are not treated as libraries.
                classpath.remove(p.getBuild().getOutputDirectory()); // remove compile output directory
                classpath.remove(p.getBuild().getTestOutputDirectory()); // remove test compile output directory

                Path buildDir = Paths.get(p.getBuild().getDirectory());
                // Path.startsWith compares whole path components: with build dir
                // /repo/core/target, /repo/core/target/generated-sources counts as generated while
                // /repo/core/target2/src does not.
                Set<String> generatedSources = fullSources.stream()
                        .map(sourcePath -> Paths.get(sourcePath))
                        .filter(it -> it.startsWith(buildDir))
                        .map(Path::toString)
                        .collect(Collectors.toSet());

                jsonProject.modules.add(new JsonModule(
                        p.getArtifactId(), dir, fullSources, testSources, classpath, generatedSources
                ));
            } catch (DependencyResolutionRequiredException e) {
                // The first module that fails aborts the loop, so no partial project is returned.
                throw new PelsaTecException("Error when retrieving information about projects", e);
            }
        }
        return jsonProject;
    }

    @Override
    @NotNull
    public MavenGradlePluginAnalyzeTaskConverter taskParameterConverter() {
        return new MavenGradlePluginAnalyzeTaskConverter(new MavenTaskParametersProvider(this.session.getRequest().getUserProperties()));
    }

    @Override
    @NotNull
    public AnalyzerConfig configFromBuildSystemScript() {
        return analyzer;
    }

    @Override
    @NotNull
    public String taskName() {
        return TASK_NAME;
    }

    @Override
    public void execute() throws MojoFailureException {
        // Only the execution root runs the task; any other project returns without analyzing.
        if (!currentProject.isExecutionRoot()) {
            return;
        }

        executeTask();
    }

}
