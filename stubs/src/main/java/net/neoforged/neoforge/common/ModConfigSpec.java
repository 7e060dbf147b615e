package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Stand-in for NeoForge's {@code ModConfigSpec}: typed values declared through a {@link Builder},
 * loaded from a TOML file with night-config. A value that is missing, out of range or of the wrong
 * type reads as its default, as does every value before the file is loaded; a missing file is
 * written with every default and its comment.
 */
public final class ModConfigSpec {

    private final List<ConfigValue<?>> values = new ArrayList<>();
    private volatile CommentedConfig loaded;

    private ModConfigSpec() {
    }

    /** Loads {@code file}, first writing it with every default when it does not exist. */
    public void load(Path file) {
        boolean existed = Files.exists(file);
        try {
            Files.createDirectories(file.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        try (CommentedFileConfig config = CommentedFileConfig.builder(file).preserveInsertionOrder().sync().build()) {
            if (existed) {
                // An existing file is read as it stands: values that are missing, out of range or
                // of the wrong type are not corrected or written back. NeoForge corrects the file
                // and saves it.
                config.load();
            } else {
                for (ConfigValue<?> value : values) {
                    config.set(value.path, value.defaultValue);
                    if (value.comment != null) {
                        config.setComment(value.path, value.comment);
                    }
                }
                config.save();
            }
            loaded = CommentedConfig.copy(config);
        }
    }

    /** A typed value at a dotted path; {@link #get()} checks the loaded raw value, else gives the default. */
    public static class ConfigValue<T> {
        private final ModConfigSpec spec;
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private final Function<Object, T> reader;

        ConfigValue(ModConfigSpec spec, List<String> path, T defaultValue, String comment, Function<Object, T> reader) {
            this.spec = spec;
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.reader = reader;
            spec.values.add(this);
        }

        /**
         * Before load this gives the default. NeoForge throws IllegalStateException when a value
         * is read before its config is loaded.
         */
        public T get() {
            CommentedConfig config = spec.loaded;
            T value = config == null ? null : reader.apply(config.get(path));
            return value != null ? value : defaultValue;
        }
    }

    public static final class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(ModConfigSpec spec, List<String> path, Boolean def, String comment, Function<Object, Boolean> reader) {
            super(spec, path, def, comment, reader);
        }
    }

    public static final class IntValue extends ConfigValue<Integer> {
        IntValue(ModConfigSpec spec, List<String> path, Integer def, String comment, Function<Object, Integer> reader) {
            super(spec, path, def, comment, reader);
        }
    }

    public static final class DoubleValue extends ConfigValue<Double> {
        DoubleValue(ModConfigSpec spec, List<String> path, Double def, String comment, Function<Object, Double> reader) {
            super(spec, path, def, comment, reader);
        }
    }

    /** Declares values in sections ({@link #push}/{@link #pop}), each with an optional comment. */
    public static final class Builder {
        private final ModConfigSpec spec = new ModConfigSpec();
        private final List<String> section = new ArrayList<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder push(String name) {
            section.add(name);
            return this;
        }

        public Builder pop() {
            // With no section open, this throws IndexOutOfBoundsException from the list. NeoForge
            // throws IllegalArgumentException.
            section.remove(section.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return new BooleanValue(spec, path(name), defaultValue, takeComment(),
                    raw -> raw instanceof Boolean b ? b : null);
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return new ConfigValue<>(spec, path(name), defaultValue, takeComment(),
                    raw -> defaultValue.getClass().isInstance(raw) ? (T) raw : null);
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return new IntValue(spec, path(name), defaultValue, takeComment(),
                    raw -> (raw instanceof Integer || raw instanceof Long) && ((Number) raw).longValue() >= min
                            && ((Number) raw).longValue() <= max ? ((Number) raw).intValue() : null);
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return new DoubleValue(spec, path(name), defaultValue, takeComment(),
                    raw -> raw instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max
                            ? n.doubleValue() : null);
        }

        public <T> Pair<T, ModConfigSpec> configure(Function<Builder, T> consumer) {
            return Pair.of(consumer.apply(this), spec);
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(section);
            path.add(name);
            return List.copyOf(path);
        }

        private String takeComment() {
            String c = comment;
            comment = null;
            return c;
        }
    }
}
