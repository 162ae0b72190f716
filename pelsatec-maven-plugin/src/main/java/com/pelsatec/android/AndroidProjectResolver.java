package com.pelsatec.android;

import com.pelsatec.PelsaTecException;
import com.pelsatec.android.classpath.ClasspathResolver;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.gradle.api.NamedDomainObjectContainer;
import org.gradle.api.Project;
import org.gradle.util.GradleVersion;

public class AndroidProjectResolver {
  private final Project project;

  public AndroidProjectResolver(Project project) {
    this.project = project;
  }

  /**
   * Get the list of project sources.
   * Sources are extracted from the list of "sourceSets".
   *
   * @return project's source files
   * @throws ReflectiveOperationException on an uncaught reflection operation exception
   */
  public Set<File> resolveSources() throws ReflectiveOperationException {
    // Gradle throws MissingPropertyException when no such property exists, so this check covers
    // only a property that is present with a null value.
    Object android = project.property("android");
    if (android == null) {
      throw new PelsaTecException("Android plugin not found.");
    }

    // getDeclaredMethod finds only methods declared on the runtime class itself, not inherited
    // ones. setAccessible allows calling it when that class is not public.
    Method methodGetSourceSets = android.getClass().getDeclaredMethod("getSourceSets");
    methodGetSourceSets.setAccessible(true);
    // Use set to exclude duplicates.
    Set<File> sources = new HashSet<>();
    Object container = methodGetSourceSets.invoke(android);
    // Any other object leaves the result empty.
    if (container instanceof NamedDomainObjectContainer) {
      NamedDomainObjectContainer<?> sourceSets = (NamedDomainObjectContainer) container;
        for (String name : sourceSets.getNames()) {
          Object androidSourceSet = sourceSets.getAt(name);
          Method methodGetJavaDirs = androidSourceSet.getClass().getDeclaredMethod("getJavaDirectories");
          methodGetJavaDirs.setAccessible(true);
          Object set = methodGetJavaDirs.invoke(androidSourceSet);
          if (set instanceof Set) {
            Set<?> tmpSet = (Set<?>)set;
            // Only the first element's type is checked. Empty sets are skipped.
            if (!tmpSet.isEmpty() && tmpSet.iterator().next() instanceof File) {
              sources.addAll((Set<File>) set);
            }
          }
      }
    }

    return sources;
  }

  /**
   * Get the project's classpath.
   *
   * @return project's classpath files
   * @throws ReflectiveOperationException on an uncaught reflection operation exception
   */
  public Set<File> resolveClasspath() throws ReflectiveOperationException {
    return createClasspathResolver().resolve(project);
  }

  /**
   * Create an instance of a class for extracting the project's classpath
   * for a particular version of Gradle API.
   *
   * @return project classpath extracting class instance
   * @throws ReflectiveOperationException on an uncaught reflection operation exception
   */
  private static ClasspathResolver createClasspathResolver() throws ReflectiveOperationException {
    // The class for resolving classpath is selected by GradleVersion
    final String className;
    // Gradle 4.0 or newer uses ClasspathResolver4; older versions use ClasspathResolver3.
    if (GradleVersion.current().compareTo(GradleVersion.version("4.0")) >= 0) {
      className = "com.pelsatec.android.classpath.ClasspathResolver4";
    } else {
      className = "com.pelsatec.android.classpath.ClasspathResolver3";
    }

    // Loaded by name, so the resolver that is not chosen is never loaded.
    Class<?> clazz = Class.forName(className);
    // The chosen class needs a no-argument constructor.
    return (ClasspathResolver) clazz.getDeclaredConstructor().newInstance();
  }
}
