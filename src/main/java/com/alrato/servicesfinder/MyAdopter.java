/*
 * Shows a list of customers as rows with name, photo, a last-seen line and online or offline
 * indicators, and opens MessageActivity when a name is tapped. Each row holder keeps the database
 * reference and live listener of the customer it currently shows. onBindViewHolder detaches that
 * old listener and attaches a new one to the customer's record under "Registered Customers", and
 * the record's snapshots drive what the row draws. onCreateViewHolder inflates single_row, and the
 * holder looks up its views once.
 */
package com.alrato.servicesfinder;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Each list entry is a ModelClass that FirebaseUI parses from the options' query; the adapter
 * keeps no state of its own beyond what each row holder keeps.
 */
public class MyAdopter extends FirebaseRecyclerAdapter<ModelClass,MyAdopter.myviewholder> {


    public MyAdopter(@NonNull FirebaseRecyclerOptions<ModelClass> options) {
        super(options);
    }

    @Override
    protected void onBindViewHolder(@NonNull final myviewholder holder, int position, @NonNull ModelClass model) {

        // The listener of the row's earlier customer goes first, so a reused row follows only
        // the customer it shows now.
        if (holder.listener != null) holder.record.removeEventListener(holder.listener);
        // This listener stays attached, so the row is redrawn every time that customer's record
        // changes, not just when the row is bound. A record without uid has no path to listen on.
        if (model.getUserUid() != null) {
        // Both the path and the listener are kept in the holder, so the next bind of this row can
        // detach exactly this pair.
        holder.record = FirebaseDatabase.getInstance().getReference().child("Registered Customers")
                .child(model.getUserUid());
        holder.listener = holder.record
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // a uid without a record of its own is drawn from the list's entry
                        ModelClass customer = snapshot.exists() ? snapshot.getValue(ModelClass.class) : model;
                        holder.name.setText(customer.getName());
                        // Today's date uses the device's default locale and the pattern "MMM dd,
                        // yyyy", so the today branch below matches only when the record's date
                        // string was written in that same pattern.
                        Calendar calendar = Calendar.getInstance();
                        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
                        final String today = dateFormat.format(calendar.getTime());
                        // Photo, text and indicators are all set on every bind, a null status
                        // included, so a recycled row keeps nothing of another customer.
                            if (customer.getThumbUrl() == null) {
                                holder.img.setImageResource(R.drawable.ic_profile_name);
                            } else {
                                Picasso.get().load(customer.getThumbUrl()).into(holder.img);
                            }
                            // Branches are tried in order, and for a status other than "online" a
                            // date equal to today wins before the time is checked: status "away",
                            // today's date and time "10:15" show "last seen today at 10:15".
                            if (customer.getStatus()==null){
                                holder.category.setText("last seen not found");
                            }else if (customer.getStatus().equals("online")) {
                                holder.category.setText("Online");
                            } else if (today.equals(customer.getDate())) {
                                holder.category.setText("last seen today at " + customer.getTime());
                            } else if (customer.getTime() == null) {
                                holder.category.setText("last seen not available");
                            } else {
                                holder.category.setText("last seen " + customer.getDate() + " " + customer.getTime());
                            }
                            // Any non-null status other than "online" counts as offline here, an
                            // empty string included.
                            if (customer.getStatus()==null){
                                holder.img_on.setVisibility(View.GONE);
                                holder.img_off.setVisibility(View.GONE);
                            }else if (customer.getStatus().equals("online")) {
                                holder.img_on.setVisibility(View.VISIBLE);
                                holder.img_off.setVisibility(View.GONE);
                            } else {
                                holder.img_on.setVisibility(View.GONE);
                                holder.img_off.setVisibility(View.VISIBLE);
                            }
                    }


                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
        }
        // MessageActivity receives the uid as "emailFor" and the username as "UidFor".
        final String uidForward = model.getUserUid();
        final String usernameForward = model.getUsername();
        final String nameForward = model.getName();
        holder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (uidForward == null){
                    Toast.makeText(v.getContext(), "u cant use chat", Toast.LENGTH_SHORT).show();
                }else {
                    Intent intent = new Intent(v.getContext(), MessageActivity.class);
                    intent.putExtra("emailFor", uidForward);
                    intent.putExtra("UidFor", usernameForward);
                    intent.putExtra("name", nameForward);
                    v.getContext().startActivity(intent);
                }
            }
        });
    }


    /**
     * The row is inflated with attachToRoot false because RecyclerView adds it to the parent
     * itself.
     */
    @NonNull
    @Override
    public myviewholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View myview = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_row,parent,false);
        return new myviewholder(myview);
    }


    /**
     * Looks up the row's views once; record and listener stay null until the first bind of a
     * customer with a uid, which is why the bind checks listener before removing it.
     */
    class myviewholder extends RecyclerView.ViewHolder {
        CircleImageView img,img_on,img_off;
        TextView email;
        TextView category;
        TextView name;
        DatabaseReference record;
        ValueEventListener listener;
        public myviewholder(@NonNull View itemView) {
            super(itemView);
            img = itemView.findViewById(R.id.imgUrl);
            name = itemView.findViewById(R.id.name_text);
            category = itemView.findViewById(R.id.Cat_text);
            img_on = itemView.findViewById(R.id.img_on);
            img_off = itemView.findViewById(R.id.img_off);
        }
    }
}
