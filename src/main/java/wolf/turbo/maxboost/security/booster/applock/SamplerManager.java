/*
 * Shares one NetworkSampler among callers with a start count and reposts each sample on the
 * default EventBus as a ProcessInfoHolder. Calls to start and stop must be paired: the first start
 * runs the sampler and the stop that brings the count back to zero halts it. Registered on
 * EventBus when built, it takes SampleSlowDownEvent and SampleRecoverEvent on a background thread,
 * switching the period to 30 minutes and back.
 */
package wolf.turbo.maxboost.security.booster.applock;

import java.util.concurrent.atomic.AtomicInteger;

import de.greenrobot.event.EventBus;
import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.model.holder.SampleRecoverEvent;
import wolf.turbo.maxboost.security.booster.model.holder.SampleSlowDownEvent;
import wolf.turbo.maxboost.security.booster.model.holder.ProcessInfoHolder;
import wolf.turbo.maxboost.security.booster.model.pojo.TrafficStats2;
import wolf.turbo.maxboost.security.booster.util.NetworkSampler;

public class SamplerManager {

    private static SamplerManager sInstance;

    /**
     * Period in ms to put back on restore; 0 means nothing is saved. Before any slow-down it holds
     * 3000, so an early recover sets 3000 ms.
     */
    private long savedSamplePeriod = 3000;
    /**
     * Number of start calls not yet matched by stop; e.g. start, start, stop keeps the sampler
     * running until a second stop.
     */
    private AtomicInteger startCount = new AtomicInteger(0);

    private SampleDataListener listener = new SampleDataListener();
    private NetworkSampler sampler = new NetworkSampler("single-sampler");


    private SamplerManager() {
        startCount.set(0);
        EventBus.getDefault().register(this);
    }

    public static SamplerManager instance() {

        if (sInstance == null) {

            synchronized (SamplerManager.class) {
                if (sInstance == null) {

                    sInstance = new SamplerManager();
                }
            }
        }
        return sInstance;
    }

    private void logMessage(String msg) {

        Logger.d("sample-manager", msg);
    }

    private void postSampleData(TrafficStats2 dataUsage) {

        ProcessInfoHolder vo = new ProcessInfoHolder(dataUsage);
        EventBus.getDefault().post(vo);
    }


    private void startSampler() {

        sampler.start();
        sampler.addListener(listener);
    }


    private void stopSampler() {

        sampler.stop();
        sampler.removeListener(listener);
    }


    public void start() {

        if (startCount.get() == 0) {

            startSampler();
            logMessage("start sampler!");
        } else {
            logMessage("already started!");
        }

        startCount.getAndIncrement();
    }


    public void stop() {

        // Decrements first and stops only when the result is exactly 0.
        if (startCount.decrementAndGet() == 0) {

            stopSampler();
            logMessage("stop sampler");
        } else {
            logMessage("already stopped!");
        }
    }

    private synchronized void slowSampling() {

        // The current period is kept so restoreSampling can put it back; a second slow-down keeps
        // the one saved first. 30 * 60 * 1000 ms is 30 minutes.
        if (sampler.getSamplePeriod() != 30 * 60 * 1000) {
            savedSamplePeriod = sampler.getSamplePeriod();
        }
        sampler.setSamplePeriod(30 * 60 * 1000);
        logMessage("slow frequency!");
    }

    private synchronized void restoreSampling() {

        // Clearing to 0 after use makes a repeated recover event change nothing.
        if (savedSamplePeriod > 0) {
            sampler.setSamplePeriod(savedSamplePeriod);
            savedSamplePeriod = 0;
        }

        logMessage("recover frequency!");
    }

    @SuppressWarnings("unused")
    public void onEventAsync(SampleSlowDownEvent event) {

        slowSampling();
    }

    @SuppressWarnings("unused")
    public void onEventAsync(SampleRecoverEvent event) {

        restoreSampling();
    }


    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Forwards each sampler update to postSampleData.
     */
    class SampleDataListener implements wolf.turbo.maxboost.security.booster.c.DataUpdateListener {

        @Override
        public void updateData(TrafficStats2 data) {

            SamplerManager.this.postSampleData(data);
        }
    }
}
