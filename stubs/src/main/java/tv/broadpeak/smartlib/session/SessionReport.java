/* Stand-in for Broadpeak SmartLib's SessionReport (tv.broadpeak.smartlib): only the members this project uses. */
package tv.broadpeak.smartlib.session;

/** What stopping a session gives back: the exit code it was stopped with, null if none. */
public class SessionReport {
    public final Integer exitCode;

    public SessionReport(Integer exitCode) {
        this.exitCode = exitCode;
    }
}
