// Stand-in for FirebaseUI's adapter options (com.firebase.ui.database.FirebaseRecyclerOptions).
package com.firebase.ui.database;

import com.google.firebase.database.Query;

public class FirebaseRecyclerOptions<T> {

    private final Query query;
    private final Class<T> modelClass;

    private FirebaseRecyclerOptions(Query query, Class<T> modelClass) {
        this.query = query;
        this.modelClass = modelClass;
    }

    Query getQuery() {
        return query;
    }

    Class<T> getModelClass() {
        return modelClass;
    }

    public static class Builder<T> {

        private Query query;
        private Class<T> modelClass;

        public Builder<T> setQuery(Query query, Class<T> modelClass) {
            this.query = query;
            this.modelClass = modelClass;
            return this;
        }

        /**
         * Without setQuery this stub builds options holding a null query; FirebaseUI's builder
         * throws IllegalStateException instead.
         */
        public FirebaseRecyclerOptions<T> build() {
            return new FirebaseRecyclerOptions<>(query, modelClass);
        }
    }
}
