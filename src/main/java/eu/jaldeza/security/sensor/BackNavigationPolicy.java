/*
 * Turns screen state into one back action: open settings win first, then stepping back through
 * late setup steps.
 */
package eu.jaldeza.security.sensor;

/** Pure decision logic for the system back gesture. */
final class BackNavigationPolicy {

    enum Action {
        CLOSE_SETTINGS,
        PREVIOUS_SETUP_STEP,
        STAY_IN_ANDUR
    }

    private BackNavigationPolicy() {}

    static Action decide(
            boolean settingsOpen,
            boolean setupVisible,
            boolean setupComplete,
            int setupStep
    ) {
        if (settingsOpen) {
            return Action.CLOSE_SETTINGS;
        }
        // Only steps above 3 of a visible, unfinished setup step back; anything else gets
        // STAY_IN_ANDUR.
        if (setupVisible && !setupComplete && setupStep > 3) {
            return Action.PREVIOUS_SETUP_STEP;
        }
        return Action.STAY_IN_ANDUR;
    }
}
