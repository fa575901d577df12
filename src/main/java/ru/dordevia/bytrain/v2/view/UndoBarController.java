/*
 * Drives a bar offering to undo a passenger deletion: showing it stores the passenger as the undo
 * token and schedules an auto-hide, the button hands the token back through UndoListener, and
 * hiding clears it. The token survives recreation through the saved-state bundle.
 */
package ru.dordevia.bytrain.v2.view;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.data.Passenger;

/**
 * Панель отмены удаления пассажира
 */
public class UndoBarController {

	private static final long HIDE_DELAY = 5000L;

	private final View barView;
	private final TextView messageView;
	private final UndoListener undoListener;
	private Passenger undoToken;

	public interface UndoListener {
		void onUndo(Passenger token);
	}

	private final Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			hideUndoBar(false);
		}
	};

	public UndoBarController(View undoBarView, UndoListener undoListener) {
		barView = undoBarView;
		this.undoListener = undoListener;
		messageView = (TextView) barView.findViewById(R.id.undobar_message);
		barView.findViewById(R.id.undobar_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Copied first because hideUndoBar sets undoToken to null.
				Passenger token = undoToken;
				hideUndoBar(false);
				if (token != null) {
					UndoBarController.this.undoListener.onUndo(token);
				}
			}
		});
		hideUndoBar(true);
	}

	public void showUndoBar(boolean immediate, Passenger token) {
		// The token must not be null, since its surname fills the message.
		undoToken = token;
		messageView.setText(barView.getContext().getString(R.string.undo_bar_message, token.getSurname()));
		// A repeated show restarts the five-second timer instead of letting the earlier one hide
		// the new message.
		barView.removeCallbacks(hideRunnable);
		barView.postDelayed(hideRunnable, HIDE_DELAY);
		barView.setVisibility(View.VISIBLE);
		if (!immediate) {
			barView.setAlpha(0);
			barView.animate().alpha(1).setDuration(200);
		}
	}

	public void hideUndoBar(boolean immediate) {
		barView.removeCallbacks(hideRunnable);
		// Clearing the token here means a hide by timeout leaves nothing to undo and nothing to
		// save.
		undoToken = null;
		if (immediate) {
			barView.setVisibility(View.GONE);
		} else {
			barView.animate().alpha(0).setDuration(200).withEndAction(new Runnable() {
				@Override
				public void run() {
					barView.setVisibility(View.GONE);
				}
			});
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("undo.token.state", undoToken);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			Passenger token = savedInstanceState.getParcelable("undo.token.state");
			if (token != null) {
				// A restored bar appears without the fade-in and gets a fresh five-second timer.
				showUndoBar(true, token);
			}
		}
	}
}
