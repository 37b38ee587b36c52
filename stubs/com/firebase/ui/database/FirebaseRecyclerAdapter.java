// Stand-in for FirebaseUI's RecyclerView adapter (com.firebase.ui.database.FirebaseRecyclerAdapter): shows the
// query's children, converted to the model class, while listening.
package com.firebase.ui.database;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public abstract class FirebaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final Query query;
    private final Class<T> modelClass;
    private final List<T> items = new ArrayList<>();

    private final ValueEventListener listener = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot snapshot) {
            items.clear();
            for (DataSnapshot child : snapshot.getChildren()) {
                items.add(child.getValue(modelClass));
            }
            notifyDataSetChanged();
        }

        // Errors are dropped in this stub; FirebaseUI's adapter passes them to its overridable
        // onError.
        @Override
        public void onCancelled(@NonNull DatabaseError error) {
        }
    };

    public FirebaseRecyclerAdapter(@NonNull FirebaseRecyclerOptions<T> options) {
        this.query = options.getQuery();
        this.modelClass = options.getModelClass();
    }

    public void startListening() {
        query.addValueEventListener(listener);
    }

    /**
     * Items stay after stopListening here, so getItemCount keeps the last size; FirebaseUI's
     * adapter reports zero items while not listening.
     */
    public void stopListening() {
        query.removeEventListener(listener);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public final void onBindViewHolder(@NonNull VH holder, int position) {
        onBindViewHolder(holder, position, items.get(position));
    }

    protected abstract void onBindViewHolder(@NonNull VH holder, int position, @NonNull T model);
}
