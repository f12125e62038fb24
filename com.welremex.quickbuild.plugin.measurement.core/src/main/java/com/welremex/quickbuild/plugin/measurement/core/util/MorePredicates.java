/*
 * Supplies Guava string predicates for prefix, suffix and substring matching. Each static factory
 * wraps the search text in a small predicate class that keeps it for its whole life and tests
 * every input passed to apply against it.
 */
package com.welremex.quickbuild.plugin.measurement.core.util;

import com.google.common.base.Predicate;

import javax.annotation.Nullable;

public class MorePredicates {

    static class StartWith implements Predicate<String> {

        final String current;

        StartWith(String current) {
            this.current = current;
        }

        @Override
        public boolean apply(@Nullable String input) {
            // A null input throws NullPointerException here, and likewise in the other two
            // predicates.
            return input.startsWith(current);
        }
    }

    static class EndWith implements Predicate<String> {

        final String current;

        EndWith(String current) {
            this.current = current;
        }

        @Override
        public boolean apply(@Nullable String input) {
            return input.endsWith(current);
        }
    }

    static class Contains implements Predicate<String> {

        final String current;

        Contains(String current) {
            this.current = current;
        }

        @Override
        public boolean apply(@Nullable String input) {
            return input.contains(current);
        }
    }

    /**
     * Each call returns a new predicate instance; nothing is cached or shared between calls.
     */
    public static Predicate<String> startWith(String current) {
        return new StartWith(current);
    }

    public static Predicate<String> endWith(String current) {
        return new EndWith(current);
    }

    public static Predicate<String> contains(String current) {
        return new Contains(current);
    }

}
