/*
 * A RecyclerView view holder that accepts any View subtype as its item view and adds nothing else.
 */
package app.ui.cards;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GenericViewHolder<T extends View> extends RecyclerView.ViewHolder {

    public GenericViewHolder(T itemView) {
        super(itemView);
    }
}
