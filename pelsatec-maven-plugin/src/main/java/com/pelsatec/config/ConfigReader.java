/*
 * Saves one JSON document of type T to a fixed path and loads it back, using a single Gson
 * instance that parses leniently and writes pretty-printed output. Each operation first takes a
 * lock shared by every instance in the JVM, then an OS lock on the file channel, so threads and
 * other processes do not interleave reads and writes. A file that yields no object on read is
 * reported as InvalidFormatException, separate from other I/O errors.
 */
package com.pelsatec.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelsatec.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

public class ConfigReader<T> {

    /**
     * Static, so it serializes every ConfigReader in the process, whatever its path or type.
     */
    private static final Object LOCK = new Object();

    private static final Gson DEFAULT_GSON = new GsonBuilder()
            .setLenient()
            .setPrettyPrinting()
            .create();

    private final @NotNull Path path;

    private final @NotNull Class<T> configClass;

    public ConfigReader(@NotNull Path path, @NotNull Class<T> configClass) {
        this.path = path;
        this.configClass = configClass;
    }

    public boolean exists() {
        synchronized (LOCK) {
            return Files.exists(path);
        }
    }

    public void write(T value) throws IOException {
        synchronized (LOCK) {
            Utils.createDirectoriesToFile(path.toFile());
            try (RandomAccessFile raf = new RandomAccessFile(path.toFile(), "rw")) {
                FileChannel channel = raf.getChannel();
                channel.lock();
                try (BufferedWriter buffWriter = new BufferedWriter(new OutputStreamWriter(Channels.newOutputStream(channel), StandardCharsets.UTF_8))) {
                    // Truncating after the lock is taken drops leftover bytes when the new JSON is
                    // shorter than the old file.
                    channel.truncate(0);
                    DEFAULT_GSON.toJson(value, buffWriter);
                }
            }
        }
    }

    public @NotNull T read() throws IOException {
        synchronized (LOCK) {
            try (RandomAccessFile raf = new RandomAccessFile(path.toFile(), "r")) {
                FileChannel channel = raf.getChannel();
                // A shared lock over the whole file lets readers run together while keeping out an
                // exclusive writer.
                channel.lock(0, Long.MAX_VALUE, true);
                try (BufferedReader buffReader = new BufferedReader(new InputStreamReader(Channels.newInputStream(channel), StandardCharsets.UTF_8))) {
                    T config = DEFAULT_GSON.fromJson(buffReader, configClass);
                    // Gson returns null for empty input, so an empty file ends up in the else
                    // branch.
                    if (config != null) {
                        return config;
                    } else {
                        throw new InvalidFormatException("Invalid config at " + this.path);
                    }
                }
            }
        }
    }

    public static class InvalidFormatException extends IOException {

        public InvalidFormatException(String message) {
            super(message);
        }
    }

}
