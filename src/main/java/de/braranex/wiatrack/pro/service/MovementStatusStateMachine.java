/*
 * Classifies a stream of location fixes into movement states, with two transitional states that
 * must last longer than stopTimeout milliseconds before they become MOVING or STOPPED. Each call
 * to registerLocation decides moving or resting from the fix's speed and from its distance to
 * lastValidStop, the latest fix judged as resting, and then advances currentStatus. startedAt and
 * stoppedAt record when a transitional state began, and the opposite verdict clears them, so a
 * single contrary fix restarts the wait. getMovementStatus reads the result, and stopTimeout and
 * movementRadius may be changed between calls and apply from the next one.
 */
package de.braranex.wiatrack.pro.service;

import android.os.SystemClock;
import android.util.Log;

import de.braranex.wiatrack.model.WiaTrackerLocation;

public class MovementStatusStateMachine {

	private static final String TAG = "MovementStatusStateMachine";

	/**
	 * Both sentinels share -1, and a status of -1 means no location has been registered yet.
	 */
	public static final int NOT_INITIALIZED = -1;
	public static final int STATUS_UNKNOWN = -1;
	public static final int STATUS_STOPPED = 0;
	public static final int STATUS_STARTSMOVING = 1;
	public static final int STATUS_STOPSMOVING = 2;
	public static final int STATUS_MOVING = 3;

	/**
	 * Never changed in the shown code, so any speed above zero counts as movement.
	 */
	private float minSpeed = 0;
	private int currentStatus = NOT_INITIALIZED;
	/**
	 * Realtime milliseconds when the current STOPSMOVING phase began; -1 again once a moving fix
	 * arrives.
	 */
	private long stoppedAt = -1;
	/**
	 * Realtime milliseconds when the current STARTSMOVING phase began; -1 again once a resting fix
	 * arrives.
	 */
	private long startedAt = -1;
	/**
	 * Compared with differences of elapsedRealtime, so it is in milliseconds.
	 */
	private long stopTimeout;
	private float movementRadius;
	/**
	 * Last fix classified as resting, and leaving movementRadius around it also counts as
	 * movement. It is null before the first resting fix and again once movement is confirmed; the
	 * distance is then 0 and only speed can detect motion.
	 */
	private WiaTrackerLocation lastValidStop;

	public MovementStatusStateMachine(long stopTimeout, float movementRadius) {
		this.stopTimeout = stopTimeout;
		this.setMovementRadius(movementRadius);
	}

	// A location counts as moving if it is faster than minSpeed or left the radius around the last stop;
	// the intermediate states only settle once stopTimeout has passed.
	public void registerLocation(WiaTrackerLocation prevLocation, WiaTrackerLocation currentLocation) {

		// Speed comes from the fix itself or from the leg to prevLocation, and the distance is 0
		// while no resting fix is remembered.
		float currentSpeed = fetchSpeed(prevLocation, currentLocation);
		float distanceToLastValidStop = fetchDistanceToLastValidStop(currentLocation);
		// elapsedRealtime counts from boot and ignores wall-clock changes, so waits are measured
		// from when fixes are registered, not from the fixes' own times.
		long now = SystemClock.elapsedRealtime();

		// Example with movementRadius 30: a fix with speed 0 that lies 45 from lastValidStop still
		// takes the moving branch.
		if (currentSpeed > minSpeed || distanceToLastValidStop > movementRadius) {

			// Any moving verdict cancels a pending stop, so a later stop wait starts again from
			// zero.
			stoppedAt = -1;

			// A first fix that is moving starts the confirmation wait rather than reporting MOVING
			// at once.
			if (currentStatus == NOT_INITIALIZED) {
				currentStatus = STATUS_STARTSMOVING;
				startedAt = now;
				lastValidStop = null;
			} else if (currentStatus == STATUS_STARTSMOVING) {
				// Example: stopTimeout 60000, startedAt 1000 and now 61500 give 60500 > 60000, so
				// movement is confirmed; a difference of exactly 60000 is not enough.
				long differenceOfStart = now - startedAt;
				if (differenceOfStart > stopTimeout) {
					currentStatus = STATUS_MOVING;
					// Dropping the stop point means only speed keeps the state MOVING from here
					// on.
					lastValidStop = null;
				}
			} else if (currentStatus == STATUS_STOPSMOVING) {
				// A move during the stop wait restarts the start wait instead of going back to
				// MOVING, and lastValidStop is kept.
				currentStatus = STATUS_STARTSMOVING;
				startedAt = now;
			} else if (currentStatus == STATUS_MOVING) {
				lastValidStop = null;
			} else {
				// Reached from STATUS_STOPPED, the only value the branches above leave.
				currentStatus = STATUS_STARTSMOVING;
				startedAt = now;
			}
		} else {

			// Any resting verdict cancels a pending start.
			startedAt = -1;

			// Each resting fix becomes the new reference point, so the radius test compares
			// against the latest resting fix, not the first one.
			lastValidStop = currentLocation;

			// A first fix that is resting starts the stop wait rather than reporting STOPPED at
			// once.
			if (currentStatus == NOT_INITIALIZED) {
				currentStatus = STATUS_STOPSMOVING;
				stoppedAt = now;
			} else if (currentStatus == STATUS_STARTSMOVING) {
				currentStatus = STATUS_STOPSMOVING;
				stoppedAt = now;
			} else if (currentStatus == STATUS_STOPSMOVING) {
				long differenceOfStop = now - stoppedAt;
				// Same rule as the start wait: STOPPED only once more than stopTimeout has passed
				// since stoppedAt.
				if (differenceOfStop > stopTimeout) {
					currentStatus = STATUS_STOPPED;
				}
			} else if (currentStatus == STATUS_MOVING) {
				currentStatus = STATUS_STOPSMOVING;
				stoppedAt = now;
			}
		}
	}

	/**
	 * Returns 0 when no resting fix is stored, so with a radius of 0 or more the radius test in
	 * registerLocation cannot trigger.
	 */
	private float fetchDistanceToLastValidStop(WiaTrackerLocation currentLocation) {

		float retVal = 0;

		if (lastValidStop != null) {
			retVal = currentLocation.distanceTo(lastValidStop);
		}

		return retVal;
	}

	/**
	 * Prefers the speed reported by the location; otherwise derives it from distance over the
	 * elapsed seconds, e.g. 50 m over 10500 ms gives 50 / 10.5 = 4.76.
	 */
	private float fetchSpeed(WiaTrackerLocation prevLocation, WiaTrackerLocation currentLocation) {

		float retVal = 0;

		// A reported speed wins even when it is 0; such a fix is not given a speed derived from
		// the leg.
		if (currentLocation.hasSpeed()) {
			retVal = currentLocation.getSpeed();
		} else if (prevLocation != null) {
			float distanceTo = currentLocation.distanceTo(prevLocation);
			long timeDiff = currentLocation.getTime() - prevLocation.getTime();
			// Fixes with the same time give no speed.
			if (timeDiff > 0) {
				retVal = distanceTo / (timeDiff / 1000f);
			}
		}

		return retVal;
	}

	/**
	 * Dispatches on currentStatus to one branch method, with log markers around the call; of those
	 * branches, only branch_unknown changes currentStatus.
	 */
	public void registerLocation_Old(WiaTrackerLocation prevLocation, WiaTrackerLocation currentLocation) {

		Log.d(TAG, "registerLocation() 1");

		if (currentStatus == NOT_INITIALIZED) {
			Log.d(TAG, "registerLocation() 2");
			branch_unknown(currentLocation);
			Log.d(TAG, "registerLocation() 3");
		} else if (currentStatus == STATUS_STARTSMOVING) {
			Log.d(TAG, "registerLocation() 4");
			branch_startsMoving(prevLocation, currentLocation);
			Log.d(TAG, "registerLocation() 5");
		} else if (currentStatus == STATUS_STOPSMOVING) {
			Log.d(TAG, "registerLocation() 6");
			branch_stopsMoving(prevLocation, currentLocation);
			Log.d(TAG, "registerLocation() 7");
		} else if (currentStatus == STATUS_MOVING) {
			Log.d(TAG, "registerLocation() 8");
			branch_moving(prevLocation, currentLocation);
			Log.d(TAG, "registerLocation() 9");
		} else if (currentStatus == STATUS_STOPPED) {
			Log.d(TAG, "registerLocation() 10");
			branch_stopped(prevLocation, currentLocation);
			Log.d(TAG, "registerLocation() 11");
		}

		Log.d(TAG, "registerLocation() 100");
	}

	private void branch_stopped(WiaTrackerLocation prevLocation, WiaTrackerLocation currentLocation) {

		Log.d(TAG, "branch_stopped() 1");

		Log.d(TAG, "branch_stopped() 100");
	}

	private void branch_moving(WiaTrackerLocation prevLocation, WiaTrackerLocation currentLocation) {

		Log.d(TAG, "branch_moving() 1");

		Log.d(TAG, "branch_moving() 100");
	}

	private void branch_stopsMoving(WiaTrackerLocation prevLocation, WiaTrackerLocation currentLocation) {
		Log.d(TAG, "branch_stopsMoving() 100");
	}

	private void branch_startsMoving(WiaTrackerLocation prevLocation, WiaTrackerLocation currentLocation) {
		Log.d(TAG, "branch_startsMoving() 1");

		Log.d(TAG, "branch_startsMoving() 100");

	}

	private void calculateFrom_StopsMoving(float currentSpeed, WiaTrackerLocation currentLocation) {
		Log.d(TAG, "calculateCurrentStatus_From_StopsMoving() 1");

		Log.d(TAG, "calculateCurrentStatus_From_StopsMoving() 100");

	}

	private void calculateFrom_Moving(float currentSpeed) {
		Log.d(TAG, "calculateFrom_Moving() 1");

		Log.d(TAG, "calculateFrom_Moving() 100");

	}

	private void calculateFrom_StartsMoving(float currentSpeed) {
		Log.d(TAG, "calculateFrom_StartsMoving() 1");

		Log.d(TAG, "calculateFrom_StartsMoving() 100");

	}

	private void calculateFrom_Stopped(float currentSpeed, WiaTrackerLocation l) {
		Log.d(TAG, "calculateCurrentStatus_From_Stopped() 1");

		Log.d(TAG, "calculateCurrentStatus_From_Stopped() 100");

	}

	/**
	 * Sets a final state straight from the fix: MOVING when its reported speed exceeds minSpeed,
	 * otherwise STOPPED, also when there is no speed, without passing through the transitional
	 * states.
	 */
	private void branch_unknown(WiaTrackerLocation currentLocation) {
		Log.d(TAG, "branch_unknown() 1");
		if (currentLocation.hasSpeed()) {
			Log.d(TAG, "branch_unknown() 2");
			float currentSpeed = currentLocation.getSpeed();
			if (currentSpeed > minSpeed) {
				Log.d(TAG, "branch_unknown() 3");
				currentStatus = MovementStatusStateMachine.STATUS_MOVING;
			} else {
				Log.d(TAG, "branch_unknown() 4");
				currentStatus = MovementStatusStateMachine.STATUS_STOPPED;
			}
		} else {
			Log.d(TAG, "branch_unknown() 5");
			currentStatus = MovementStatusStateMachine.STATUS_STOPPED;
		}

		Log.d(TAG, "branch_unknown() 100");
	}

	/**
	 * Returns one of the STATUS_ constants, or -1 before the first registered fix.
	 */
	public int getMovementStatus() {
		return currentStatus;
	}

	public long getStopTimeout() {
		return stopTimeout;
	}

	/**
	 * In milliseconds; it takes effect at the next comparison, including a wait that is already
	 * running.
	 */
	public void setStopTimeout(long stopTimeout) {
		this.stopTimeout = stopTimeout;
	}

	public float getMovementRadius() {
		return movementRadius;
	}

	/**
	 * Used from the next registerLocation call and stored without checks.
	 */
	public void setMovementRadius(float movementRadius) {
		this.movementRadius = movementRadius;
	}
}
