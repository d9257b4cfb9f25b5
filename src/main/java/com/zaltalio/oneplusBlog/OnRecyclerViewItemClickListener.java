/*
 * Callback for a clicked list row, receiving its view and model.
 */
package com.zaltalio.oneplusBlog;

import android.view.View;

public interface OnRecyclerViewItemClickListener<Model> {
    void onItemClick(View view, Model model);
}
