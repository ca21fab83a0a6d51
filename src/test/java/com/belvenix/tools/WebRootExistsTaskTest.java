/*
 * Checks the Ant task that sets a property only when the configured web root exists on disk. Each
 * run writes a one-target build file into a temporary directory and points the global "webRoot"
 * config at the path under test. It then runs the target and reads the property back, which is
 * null when the task left it unset.
 */
package com.belvenix.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.belvenix.base.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebRootExistsTaskTest {

    @TempDir
    Path dir;

    /** Runs a short build file calling the task; the property it sets, or null. */
    String runBuild(String webRoot) throws Exception {
        Config config = Config.getGlobal();
        // Config is global, so each run overwrites the web root left by the previous one.
        config.put("webRoot", webRoot);
        File build = dir.resolve("build.xml").toFile();
        Files.writeString(build.toPath(), "<project name='imp'>"
                + "<taskdef name='webRootExists' classname='com.belvenix.tools.WebRootExistsTask'/>"
                + "<target name='check'><webRootExists propertyName='webRoot.exists'/></target></project>");
        Project project = new Project();
        project.init();
        ProjectHelper.configureProject(project, build);
        // The project's base dir decides where __AUTODETECT__ looks, so it must be the temp dir.
        project.setBaseDir(dir.toFile()); // not the basedir system property of the test run
        project.executeTarget("check");
        return project.getProperty("webRoot.exists");
    }

    @Test
    void setsThePropertyOnlyWhenTheWebRootExists() throws Exception {
        // The path passed is "site", the parent of the created "framework" directory.
        Path site = Files.createDirectories(dir.resolve("site/framework"));
        assertEquals("true", runBuild(site.getParent().toString()));
        assertNull(runBuild(dir.resolve("missing").toString()));
        // __AUTODETECT__ is <base dir>/war
        assertNull(runBuild("__AUTODETECT__"));
        Files.createDirectories(dir.resolve("war/framework"));
        assertEquals("true", runBuild("__AUTODETECT__"));
    }
}
