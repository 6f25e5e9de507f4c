/*
 * Runs a list of Actor animations frame by frame, starting each one by the delay mode stored
 * beside it and dropping it once it finishes. Subclasses queue actions with add, usually inside
 * enter, and supply run; update drives the queue, and isEmpty reports when every action is gone.
 */
package com.zaldaren.game.action;

import com.zaldaren.platformer.Actor;
import java.util.ArrayList;

public abstract class ActionQueue {
	
	/**
	 * Parallel to delays: index k of both lists describes the same action, so add and update
	 * always change them together.
	 */
	ArrayList actions = new ArrayList();
	ArrayList delays = new ArrayList();
	public boolean finished = false;
	
	/**
	 * Subclass hook; update neither calls it nor sets finished.
	 */
	public abstract void run();
	
	public final void add(Actor action, int delay) {
		actions.add(action);
		delays.add(delay);
	}

	// Delay modes: 2 starts at once, 1 starts together with the previous
	// action, 0 starts when the previous one finishes, 3 starts when the
	// action two places before finishes.
	public final void update() {
		for (int k = 0; k < actions.size(); k++) {
			Actor action = (Actor) actions.get(k);
			if (action.started == false) {
				if ((Integer) delays.get(k) == 2) {
					action.started = true;
				} else if ((Integer) delays.get(k) == 1) {
					// The loop runs forward, so a chain of mode-1 actions all start in the same
					// pass as the first of them.
					if ((k > 0) && (((Actor) actions.get(k - 1)).started)) {
						action.started = true;
					}
				}
			}
			if (action.started) {
				action.update(1);
			}
			if (action.finished) {
				if (k < actions.size() - 1) {
					int waiting_index = k + 1;
					int modifier = (Integer) delays.get(waiting_index);
					if (modifier == 0) {
						action = (Actor) actions.get(waiting_index);
						action.started = true;
					}
				}
				if (k < actions.size() - 2) {
					int waiting_index = k + 2;
					int modifier = (Integer) delays.get(waiting_index);
					if (modifier == 3) {
						action = (Actor) actions.get(waiting_index);
						action.started = true;
					}
				}

				actions.remove(k);
				delays.remove(k);

				if (k < actions.size() - 1) {
					int waiting_index = k + 1;
					int modifier = (Integer) delays.get(waiting_index);
					if (modifier == 3) {
						action = (Actor) actions.get(waiting_index);
						if (action.started == false) {
							delays.set(waiting_index, 0);
						}
					}
				}
				// Step back so the action that slid into index k is handled in this same pass; a
				// mode-0 action started above thus gets its first update now.
				k--;
			}
		}
	}

	public final boolean isEmpty() {
		return actions.size() == 0;
	}

}
