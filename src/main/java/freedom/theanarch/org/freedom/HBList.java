/*
 * Turns a list of JSON entries into RecyclerView rows: an entry with a "date" key becomes a
 * header, and any other entry becomes a clickable row showing its title, URL and cached icon.
 * Clicking a row opens its URL through Main.hWebView and updates the search field's text and lock
 * drawable. It then animates the hbView panel away and, after 200 ms, hides it and detaches the
 * adapter. A "Processing" tag on rootLayout is set on click and cleared in that delayed task.
 */
package freedom.theanarch.org.freedom;

import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import freedom.theanarch.org.freedom.Handlers.LoadImage;
import freedom.theanarch.org.freedom.Handlers.SearchEditText;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class HBList extends RecyclerView.Adapter<HBList.ViewHolder>{

    /**
     * Static, so each constructor call replaces the lists seen by every instance.
     */
    public static ArrayList<String> keyList;
    /**
     * Indexed by adapter position in both onBindViewHolder and getItemCount.
     */
    public static ArrayList<JSONObject> info;
    private File cachePath;

    public HBList(ArrayList<String> keyList, ArrayList<JSONObject> info){
        this.keyList = keyList;
        this.info = info;
        // Icon files are resolved inside the .Freedom folder of the app cache.
        cachePath = new File(Main.activity.getCacheDir(),".Freedom");
    }
    /**
     * Looks up the four child views once per inflated row, so binding reuses them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public TextView title;
        public TextView desc;
        public TextView date;
        public ImageView icon;
        public ViewHolder(View v) {
            super(v);
            view = v;
            title = (TextView) v.findViewById(R.id.title);
            desc = (TextView) v.findViewById(R.id.desc);
            date = (TextView) v.findViewById(R.id.date);
            icon = (ImageView) v.findViewById(R.id.icon);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(Main.activity).inflate(R.layout.hb_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            final JSONObject json = info.get(position);
            // Rows are recycled, so both branches set both layouts' visibility and the click
            // listener; a holder reused from the other kind would otherwise keep stale content or
            // stay clickable.
            if(json.has("date")){
                holder.view.findViewById(R.id.itemLayout).setVisibility(View.GONE);
                holder.view.findViewById(R.id.dateLayout).setVisibility(View.VISIBLE);
                holder.date.setText(json.getString("date"));
                holder.view.setOnClickListener(null);
            }else{
                holder.view.findViewById(R.id.itemLayout).setVisibility(View.VISIBLE);
                holder.view.findViewById(R.id.dateLayout).setVisibility(View.GONE);
                holder.title.setText(json.getString("title"));
                holder.desc.setText(json.getString("url"));
                // The icon's full path is stored as the view's tag before LoadImage is started on
                // that view; for an icon value a.png it is cacheDir/.Freedom/a.png.
                holder.icon.setTag(cachePath +"/"+json.getString("icon"));
                new LoadImage(holder.icon).execute();
                holder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final CoordinatorLayout rootLayout = (CoordinatorLayout) Main.activity.findViewById(R.id.rootLayout);
                        // Ignore clicks while a previous one is still being handled
                        if(rootLayout.getTag()==null || !rootLayout.getTag().equals("Processing")){
                            rootLayout.setTag("Processing");
                            rootLayout.setVisibility(View.VISIBLE);
                            try {
                                // The second argument is whether the current web view is in
                                // incognitos.
                                Main.hWebView.createWebView(json.getString("url"),
                                        Main.hWebView.incognitos.contains(Main.hWebView.wv));
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            Main.hWebView.wv.setVisibility(View.VISIBLE);
                            SearchEditText search = (SearchEditText) Main.activity.findViewById(R.id.search);
                            search.setText(Main.hWebView.wv.getUrl());
                            if(Main.hWebView.wv.getUrl()!=null) {
                                if (Main.hWebView.wv.getUrl().startsWith("https")) {
                                    search.setCompoundDrawablesWithIntrinsicBounds(R.drawable.secure, 0, 0, 0);
                                } else {
                                    search.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                }
                            }else{
                                search.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            }
                            final LinearLayout hbView = (LinearLayout) Main.activity.findViewById(R.id.hbView);
                            hbView.bringToFront();
                            hbView.startAnimation(AnimationUtils.loadAnimation(Main.activity, R.anim.bottom_to_top));
                            // The 200 ms delay lets the slide animation play before the panel is
                            // hidden; resetting the tag to "" lets the next click pass the check.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    hbView.setVisibility(View.GONE);
                                    RecyclerView hb = (RecyclerView) Main.activity.findViewById(R.id.hbList);
                                    hb.setAdapter(null);
                                    rootLayout.setTag("");
                                }
                            }, 200);
                        }
                    }
                });
            }
        }catch (Exception e){
            // A missing JSON key makes getString throw, leaving the row partly bound and only
            // printing the error.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Counts header and item entries alike.
        return info.size();
    }
}
