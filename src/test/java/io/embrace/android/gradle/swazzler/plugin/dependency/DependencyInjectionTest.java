package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.AndroidAppProject;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.gradle.api.Project;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.artifacts.DependencyArtifact;
import org.gradle.api.artifacts.ModuleDependency;
import org.gradle.api.artifacts.dsl.DependencyHandler;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DependencyInjectionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void firstResolutionInjectsSdkAndWrappersOfLibrariesInUse() throws Exception {
        final Project project = resolve("dependencies {\n implementation 'com.squareup.okhttp3:okhttp:3.14.9'\n"
                + " implementation 'com.android.volley:volley:1.1.1'\n}");

        assertEquals(set("io.embrace:embrace-sdk:1.0.0", "io.embrace:embrace-sdk:1.0.0:sources",
                "io.embrace:embrace-sdk:1.0.0:javadoc"), notations(project, "api"));
        assertEquals(set("com.squareup.okhttp3:okhttp:3.14.9", "com.android.volley:volley:1.1.1",
                "io.embrace:embrace-okhttp3:1.0.0", "io.embrace:embrace-volley:1.0.0"), notations(project, "implementation"));
        assertTrue(project.getConfigurations().getByName("releaseRuntimeClasspath").getIncoming()
                .artifactView(view -> view.lenient(true)).getFiles().getFiles().stream()
                .anyMatch(file -> file.getName().equals("embrace-sdk-1.0.0.jar")));
    }

    @Test
    public void forceFlagsInjectWrappersAndDisablingInjectsNothing() throws Exception {
        assertEquals(set("io.embrace:embrace-okhttp3:1.0.0", "io.embrace:embrace-volley:1.0.0"),
                notations(resolve("swazzler {\n forceOkHttpWrapperInjection = true\n forceVolleyWrapperInjection = true\n}"),
                        "implementation"));
        final Project disabled = resolve("swazzler { disableDependencyInjection = true }\n"
                + "dependencies { implementation 'com.squareup.okhttp3:okhttp:3.14.9' }");
        assertEquals(set(), notations(disabled, "api"));
        assertEquals(set("com.squareup.okhttp3:okhttp:3.14.9"), notations(disabled, "implementation"));
    }

    @Test
    public void okHttpWrapperRulesFollowLibraryVersions() {
        final DependencyHandler dependencies = ProjectBuilder.builder().build().getDependencies();
        for (String supported : new String[]{"com.squareup.okhttp3:okhttp:3.3.0", "com.squareup.okhttp3:okhttp:4.9.0",
                "com.squareup.retrofit2:retrofit:2.1.0", "com.facebook.react:react-native:0.61.5"}) {
            assertTrue(supported, OkHttp3DependencyResolver.shouldAddEmbraceOkHttp3Library(dependencies.create(supported)));
        }
        for (String unsupported : new String[]{"com.squareup.okhttp3:okhttp:3.2.0", "com.squareup.okhttp3:okhttp:2.7.5",
                "com.squareup.okhttp3:okhttp", "com.squareup.retrofit2:retrofit:2.0.2",
                "com.squareup.retrofit2:retrofit:1.9.0", "com.squareup.okhttp:okhttp:3.14.9"}) {
            assertFalse(unsupported, OkHttp3DependencyResolver.shouldAddEmbraceOkHttp3Library(dependencies.create(unsupported)));
        }
    }

    /**
     * Evaluates an app module and resolves a configuration for the first time.
     */
    private Project resolve(String buildScript) throws Exception {
        final Project project = new AndroidAppProject(tmp.newFolder()).buildScript("", buildScript).evaluate();
        project.getConfigurations().getByName("releaseCompileClasspath").getResolvedConfiguration().getLenientConfiguration();
        return project;
    }

    private static Set<String> notations(Project project, String configuration) {
        final Set<String> notations = new TreeSet<>();
        for (Dependency dependency : project.getConfigurations().getByName(configuration).getDependencies()) {
            final String notation = dependency.getGroup() + ":" + dependency.getName()
                    + (dependency.getVersion() == null ? "" : ":" + dependency.getVersion());
            final Set<DependencyArtifact> artifacts = ((ModuleDependency) dependency).getArtifacts();
            notations.add(artifacts.isEmpty() ? notation : notation + ":" + artifacts.iterator().next().getClassifier());
        }
        return notations;
    }

    private static Set<String> set(String... notations) {
        return new TreeSet<>(Arrays.asList(notations));
    }
}
