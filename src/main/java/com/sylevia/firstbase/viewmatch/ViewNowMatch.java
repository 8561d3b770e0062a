/*
 * Specialises the match view for now-matches, whose workflow status string drives two things: the
 * sentence in the info area and whether the message bar appears. showMatch makes the info
 * container visible, then setMatchInfo fills it. The status is read from the activity's
 * currentlyShownMatch, which must be a NowMatchModel.
 */
package com.sylevia.firstbase.viewmatch;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sylevia.firstbase.AbstractViewMatchActivity;
import com.sylevia.firstbase.R;
import com.sylevia.firstbase.chats.ChatActivity;
import com.sylevia.firstbase.db.NowMatchModel;
import com.sylevia.firstbase.util.MyLogger;

public class ViewNowMatch extends ViewMatch {

	public ViewNowMatch(AbstractViewMatchActivity context, NowMatchModel match) {
		super(context, match);
	}

	/**
	 * Uses this view's own info text and action button.
	 */
	public void setMatchInfo(NowMatchModel match) {
		setMatchInfo(match, matchInfo, matchInfoAction);
	}

	public void setMatchInfo(final NowMatchModel match, TextView text,
			Button matchInfoAction) {
		MyLogger.info("SETTING INFO");
		MyLogger.info("STATUS = " + match.getWorkflowStatus());
		String status = match.getWorkflowStatus();
		String heShe = match.getProfile().getHeOrShe();

		// The action button starts hidden; only the EXPIRED branch shows it again.
		if (matchInfoAction != null) {
			matchInfoAction.setVisibility(Button.GONE);
		}
		// Statuses are compared without regard to case, so "expired" and "EXPIRED" give the same
		// text.
		if (status.equalsIgnoreCase("IM_WAITING")) {
			text.setText(heShe + " hasn't responded yet.");
		} else if (status.equalsIgnoreCase("REJECTED")) {
			text.setText(heShe + " said 'Not now'.");
		} else if (status.equalsIgnoreCase("MISSED")) {
			text.setText("You missed each other.");
		} else if (status.equalsIgnoreCase("EXPIRED_NEARBY")) {
			text.setText("Neither of you responded.");
		} else if (status.equalsIgnoreCase("IM_UNANSWERED")) {
			text.setText(heShe + " didn't respond in time.");
		} else if (status.equalsIgnoreCase("REJECTOR")) {
			text.setText("You said 'Not now'.");
		} else if (status.equalsIgnoreCase("UNBLOCKER")) {
			text.setText("You unblocked " + match.getProfile().getHimOrHer()
					+ ".");
		} else if (status.equalsIgnoreCase("UNBLOCKED")) {
			text.setText(heShe + " unblocked you.");
		} else if (status.equalsIgnoreCase("YOURE_UNANSWERED")) {
			text.setText("You didn't respond in time.");
		} else if (status.equalsIgnoreCase("BLOCKER")) {
			text.setText("You said 'Never'.");
		} else if (status.equalsIgnoreCase("BLOCKED")) {
			text.setText(heShe + " said 'Never'.");
		} else if (status.equalsIgnoreCase("EXPIRED")) {
			text.setText("Your chat session expired.");

			// For an expired chat the button opens ChatActivity on this single match with sending
			// turned off, bringing an existing chat screen to the front instead of stacking a new
			// one.
			if (matchInfoAction != null) {
				matchInfoAction.setVisibility(Button.VISIBLE);
				matchInfoAction.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// launch the chat activity with a single match
						Intent i = new Intent(mContext, ChatActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						i.putExtra("enableSend", false);

						i.putExtra("match", match);
						mContext.startActivity(i);
					}
				});
			}
		}
		// the match is an active chat
		else if (status.equalsIgnoreCase("ESTABLISHED")) {
			text.setText("You both said YES! Chat now!");
		} else {
			text.setText("");
			this.findViewById(R.id.info_container).setVisibility(
					View.INVISIBLE);
		}
	}

	@Override
	protected void showMatch() {
		super.showMatch();
		// Must come before setMatchInfo, because an unknown status hides the container again and
		// the known statuses rely on it being shown.
		findViewById(R.id.info_container).setVisibility(View.VISIBLE);
		this.setMatchInfo(this.getNowMatch(), matchInfo, matchInfoAction);
	}

	@Override
	protected boolean shouldShowMessageBar() {
		NowMatchModel match = this.getNowMatch();
		String status = match.getWorkflowStatus();
		// An empty status and the listed ended or refused states show the bar; IM_WAITING, MISSED,
		// BLOCKER, BLOCKED, ESTABLISHED and any other value do not. For example "ESTABLISHED"
		// returns false, so ViewMatch.showMatch leaves the bar as it was.
		return status.length() == 0
				|| status.equalsIgnoreCase("EXPIRED")
				|| status.equalsIgnoreCase("EXPIRED_NEARBY")
				|| status.equalsIgnoreCase("YOURE_UNANSWERED")
				|| status.equalsIgnoreCase("IM_UNANSWERED")
				|| status.equalsIgnoreCase("REJECTOR")
				|| status.equalsIgnoreCase("REJECTED")
				|| status.equalsIgnoreCase("UNBLOCKER")
				|| status.equalsIgnoreCase("UNBLOCKED");
	}

	public NowMatchModel getNowMatch() {
		return (NowMatchModel) currentlyShownMatch;
	}
}
