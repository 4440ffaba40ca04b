package io.embrace.android.gradle.swazzler.compile.swazzler;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.compile.manifest.ClassDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.InterfaceDirective;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import javassist.ClassPool;
import javassist.CtClass;

/**
 * Class responsible for invoking Swazzler in order to apply the Swazzle
 * functions to the swazzle targets that the former found in the compiled
 * Java classes.
 */
public class SwazzleExecutor {
    final Context context;
    final ClassPool classPool;
    final Swazzler swazzler;

    public SwazzleExecutor(Context context, ClassPool classPool, Swazzler swazzler) {
        if (classPool == null) {
            throw new IllegalArgumentException("Class pool instance is null.");
        }
        if (swazzler == null) {
            throw new IllegalArgumentException("Swazzler instance is null.");
        }
        // The context is not checked, unlike the other arguments, and a null value only fails
        // later at the smart-swazzling calls.
        this.context = context;
        this.classPool = classPool;
        this.swazzler = swazzler;
    }

    /**
     * Applies the swazzler to a single Java class file and writes the result
     * into the destination directory.
     *
     * @param file    Input class file to be searched and swazzled.
     * @param destDir Directory in which the resulting class will be placed.
     * @return True if the class was modified.
     */
    public boolean swazzleFile(File file, File destDir) throws SwazzlerException {
        return swazzleFile(file, destDir, null);
    }

    /**
     * Applies the swazzler to a single Java class file and writes the result
     * into the destination directory.
     *
     * @param file     Input class file to be searched and swazzled.
     * @param destDir  Directory in which the resulting class will be placed.
     * @param artifact Name/Path of the artifact which contains the class file.
     * @return True if the class was modified.
     */
    public boolean swazzleFile(File file, File destDir, String artifact) throws SwazzlerException {
        if (destDir == null) {
            throw new IllegalArgumentException("Destination directory is null.");
        }
        if (file == null) {
            throw new IllegalArgumentException("Class file is null.");
        }
        if (!destDir.exists()) {
            throw new IllegalArgumentException("Destination directory does not exist: " +
                destDir.getPath());
        }
        if (!file.exists()) {
            throw new SwazzlerException("Input file does not exist: " + file);
        }
        if (!file.getName().endsWith(".class")) {
            throw new SwazzlerException("Input file is not a Java class file: " + file);
        }
        boolean modifiedFile = false;
        try {
            CtClass swazzleClass;
            try (InputStream inputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                swazzleClass = classPool.makeClass(inputStream); // Load the target class.
            }
            // Checked separately so a failed load is reported with the file path rather than as a
            // null pointer error later.
            if (swazzleClass == null) {
                throw new SwazzlerException("Class could not be loaded from file: " + file.getPath());
            }

            List<ClassDirective> classDirectives = swazzler.getClassDirectives(swazzleClass);
            List<InterfaceDirective> interfaceDirectives = swazzler.getInterfaceDirectives(swazzleClass);
            if (classDirectives.isEmpty() && interfaceDirectives.isEmpty()) {
                // Classes with no matching directive are still recorded, together with their
                // artifact, which may be null when called from the two-argument overload.
                context.getSmartSwazzlingManager().addUnswazzledClass(artifact, swazzleClass.getName());
            } else {
                // The class may be frozen by an earlier load or write in the pool, and it must be
                // thawed before its bytecode can be edited.
                swazzleClass.defrost();
                modifiedFile = true;
                swazzler.onPreSwazzleClass(swazzleClass);
                // Apply every matching directive to the class.
                for (ClassDirective classDirective : classDirectives) {
                    swazzler.swazzleClass(swazzleClass, classDirective);
                }

                for (InterfaceDirective interfaceDirective : interfaceDirectives) {
                    swazzler.swazzleClass(swazzleClass, interfaceDirective);
                }

                // Mark the previously loaded class as a swazzled class.
                context.getSmartSwazzlingManager().addSwazzledClass(artifact, swazzleClass.getName());
            }
            // The class is written out even when nothing matched, so the destination directory
            // always receives a copy of every input class.
            swazzleClass.writeFile(destDir.getPath());
            // writeFile freezes the class, so it is thawed again to let later passes that reuse
            // this pool modify it.
            swazzleClass.defrost();
            return modifiedFile;
        } catch (Exception e) {
            // Every failure, including a SwazzlerException thrown inside the try block, is wrapped
            // once more, so callers see the original error as the cause.
            throw new SwazzlerException("An exception was thrown while swazzling the class.", e);
        }
    }
}
