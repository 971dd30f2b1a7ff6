/*
 * The common part of the player controls' selection dialogs: a titled single-choice list of the
 * controller's options, each labelled by the dialog's converter, with the current one checked.
 * Picking an entry applies it to the player view's controller and closes the dialog. A subclass
 * lists the options when it is made, says which one is current and applies a choice; null stands
 * for "off" or "automatic" where a dialog offers it.
 */
package com.branovex.sdk.playerui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.IPlayerView;
import com.branovex.android.player.PlayerController;
import com.branovex.utils.Converter;

import java.util.List;

abstract class SelectionDialogFragment<T> extends DialogFragment {
    IPlayerView playerView;
    private String title;
    private List<T> choices;
    private Converter<T, String> converter;

    abstract boolean isSelected(@NonNull PlayerController controller, @Nullable T choice);

    abstract void select(@NonNull PlayerController controller, @Nullable T choice);

    <D extends SelectionDialogFragment<T>> D init(IPlayerView playerView, String title, List<T> choices,
                                                  Converter<T, String> converter) {
        this.playerView = playerView;
        this.title = title;
        this.choices = choices;
        this.converter = converter;
        @SuppressWarnings("unchecked") D self = (D) this;
        return self;
    }

    /**
     * A dialog the system recreates (after a configuration change) has no player view to read, so
     * it closes instead of showing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (playerView == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final PlayerController controller = playerView.getPlayerController();
        String[] labels = new String[choices.size()];
        int checked = -1;
        for (int i = 0; i < labels.length; i++) {
            labels[i] = converter.convert(choices.get(i));
            if (checked < 0 && isSelected(controller, choices.get(i))) {
                checked = i;
            }
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    select(controller, choices.get(which));
                    dismiss();
                })
                .create();
    }
}
