/*
 * Start screen that lists the screens named in a string array, one tile each, and starts the
 * tapped one. onCreate reads the class names once and captures them in an adapter whose item count
 * is the array's length. Each bind resolves a name to a component in this app's package, labels
 * the tile with that activity's manifest label, and attaches a click listener that starts it by
 * explicit component.
 */
package com.mivorio.dev661033.app724090;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The start screen ("material"): one tile per screen named in R.array.activity_000_classes, showing
 * the screen's label; a tap starts that screen.
 */
public class Material000 extends MivorioActivity {

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These are fully qualified class names, and tile n of the list shows entry n of this
        // array.
        final String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        RecyclerView list = (RecyclerView) findViewById(R.id.activity_000_list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View tile = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_000_tile, parent, false);
                return new RecyclerView.ViewHolder(tile) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // The component is resolved against this app's package, so the label lookup
                // succeeds only for an activity declared by this app.
                final ComponentName screen = new ComponentName(Material000.this, classes[position]);
                TextView title = (TextView) holder.itemView.findViewById(R.id.tile_title);
                try {
                    title.setText(getPackageManager().getActivityInfo(screen, 0).loadLabel(getPackageManager()));
                } catch (PackageManager.NameNotFoundException e) {
                    title.setText(classes[position]);
                }
                // The listener is set on every bind because a recycled tile would otherwise keep
                // the previous screen's target.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent().setComponent(screen));
                    }
                });
            }

            @Override
            public int getItemCount() {
                return classes.length;
            }
        });
    }
}
