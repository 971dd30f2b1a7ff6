/*
 * Youbora ad adapter with no player object. It turns an ad's integer position into the library's
 * ad position before firing the start event, so that getPosition can report it.
 */
package com.branovex.sdk.youbora;

import com.npaw.youbora.lib6.adapter.AdAdapter;

class BranovexAdAdapter extends AdAdapter<Object> {

    private AdPosition youboraPosition = AdPosition.UNKNOWN;

    BranovexAdAdapter() {
        super(null);
    }

    void reset() {
    }

    /**
     * Maps 0, 1 and 2 to pre, mid and post. Any other value keeps the stored position, and reset
     * leaves it untouched, so a previous ad's position can carry over.
     */
    void fireStart(int adPosition) {
        switch (adPosition) {
            case 0:
                youboraPosition = AdPosition.PRE;
                break;
            case 1:
                youboraPosition = AdPosition.MID;
                break;
            case 2:
                youboraPosition = AdPosition.POST;
                break;
        }
        super.fireStart();
    }

    public AdPosition getPosition() {
        return youboraPosition;
    }
}
