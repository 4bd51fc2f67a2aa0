// Stand-in for the platform's CurrentDateProvider: the module's single clock (the system time); tests
// may subclass it to fix the time.
package com.drarara.commons.util.time;

import java.util.Date;

public class CurrentDateProvider {

    public Date getCurrentDate() {
        return new Date();
    }
}
