package branevik.reports;

import com.branevik.client.Worker;
import com.branevik.utils.activity.ActivityStore;
import com.branevik.utils.activity.query.LiveDataset;

import branevik.activity.Reporting;
import branevik.activity.Snapshots;
import branevik.handlers.Log;
import branevik.reports.data.LiveData;

/**
 * How the reporting service joins the activity tracker. Live datasets are
 * registered when the store opens, running reports are cancelled when it
 * closes, and on each tick the schedules are handled and the alert,
 * expectation and snapshot checks run on a worker thread.
 */
public class ReportServices {
    static volatile boolean installed = false;
    static volatile boolean converted = false;

    public static synchronized void install() {
        // Without this guard a second install would add the part again, so every dataset would be
        // registered twice and every tick handled twice.
        if (installed) return;
        installed = true;

        Reporting.add(new Reporting.Part() {
            @Override
            public void opened(ActivityStore s) {
                for (LiveDataset d : LiveData.all())
                    s.engine().register(d);
                Log.log("REPORT", 1, "REPORT: " + LiveData.all().size() + " live datasets registered.");
            }

            @Override
            public void closing(ActivityStore s) {
                for (ReportRunner.Run r : ReportRunner.runs.values())
                    ReportRunner.cancel(r);
                ReportRunner.runs.clear();
            }

            @Override
            public void tick(long now) {
                if (!converted) {
                    // Set before converting, so a conversion that throws is not retried on every
                    // later tick.
                    converted = true;
                    ReportSchedules.convert();
                }
                ReportRunner.sweep(now);
                ReportSchedules.tick();
                // The checks run off the tick's thread, one batch at a time.
                if (busy)
                    return;
                busy = true;
                try {
                    Worker.startWorker(() -> {
                        try {
                            ReportAlerts.tick(now);
                            Expectations.tick(now);
                            Snapshots.tick(now);
                        } catch (Throwable t) {
                            Log.log("REPORT", 1, t);
                        } finally {
                            // Cleared however the batch ends, so one failing check does not keep
                            // later ticks from starting the next batch.
                            busy = false;
                        }
                    }, "reporting checks");
                } catch (Exception e) {
                    // The worker never started, so nothing else would clear the flag and the
                    // checks would stop for good.
                    busy = false;
                }
            }
        });
    }

    static volatile boolean busy = false;
}
