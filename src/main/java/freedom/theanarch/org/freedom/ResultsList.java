/*
 * Shows JSON search results as title and link rows, and loads a result's URL in the main web view
 * when its row is tapped. Each row reads the "title" and "url" keys of the JSONObject at its
 * position. The list passed to the constructor is kept by reference, so later changes to it appear
 * once the adapter is notified.
 */
package freedom.theanarch.org.freedom;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import freedom.theanarch.org.freedom.Handlers.SearchEditText;

import java.util.ArrayList;

import org.json.JSONObject;

public class ResultsList extends RecyclerView.Adapter<ResultsList.ViewHolder> {
    private ArrayList<JSONObject> json;

    public ResultsList(ArrayList<JSONObject> objects) {
        json = objects;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public TextView title;
        public TextView link;

        public ViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            this.title = (TextView) itemView.findViewById(R.id.title);
            this.link = (TextView) itemView.findViewById(R.id.link);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with Main.activity as the context. attachToRoot is false because RecyclerView
        // attaches the row itself.
        View view = LayoutInflater.from(Main.activity).inflate(R.layout.results_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        try {
            // An absent key empties that TextView, so it keeps no text from the holder's
            // earlier binding.
            if(this.json.get(position).has("title")) {
                holder.title.setText((this.json.get(position).get("title")).toString());
            } else {
                holder.title.setText("");
            }
            if(this.json.get(position).has("url")) {
                holder.link.setText((this.json.get(position).get("url")).toString());
            } else {
                holder.link.setText("");
            }
            // A fresh listener is set on every bind, so a recycled row opens the result at its
            // current position.
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SearchEditText) Main.activity.findViewById(R.id.search)).clearFocus();
                    try {
                        InputMethodManager inputMethodManager = (InputMethodManager) Main.activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(Main.activity.findViewById(R.id.search).getWindowToken(), 0);
                        // If a result has no "url", get throws JSONException, which is caught
                        // below. In that case the tap only clears focus and hides the keyboard.
                        Main.hWebView.wv.loadUrl((ResultsList.this.json.get(position)).get("url").toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return this.json.size();
    }
}
