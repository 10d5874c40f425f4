/*
 * Holds process-wide state for the SCIM library: a shared event dispatcher, plus Prometheus
 * metrics that register in the default registry when the Metrics class is loaded.
 */
package com.valvotra.scim;

import com.valvotra.scim.event.ScimEventDispatcher;
import com.valvotra.scim.event.ScimEventListener;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;
import io.vavr.collection.List;

public class ScimLib {

    /**
     * Volatile, so readers in any thread see the latest dispatcher; it starts with no listeners.
     */
    private static volatile ScimEventDispatcher eventDispatcher = new ScimEventDispatcher(List.empty());

    public static ScimEventDispatcher dispatcher() {
        return eventDispatcher;
    }

    /**
     * Copy-on-write: it builds a new dispatcher with the listener appended. It is synchronized so
     * that two concurrent registrations cannot read the same list and lose a listener.
     */
    public static synchronized void registerListener(ScimEventListener listener) {
        eventDispatcher = new ScimEventDispatcher(eventDispatcher.getListeners().append(listener));
    }

    public static final class Metrics {

        public static final Histogram serviceLatency = Histogram.build()
                .name("scim_service_latency_seconds")
                .help("ScimServlet service latency in seconds")
                .register();

        /**
         * Each observation must supply method, resource and version label values, in that order.
         */
        public static final Histogram routeLatency = Histogram.build()
                .name("scim_route_latency_seconds")
                .help("ScimRoute latency in seconds")
                .labelNames("method", "resource", "version")
                .register();

        public static final Counter filterTransformationsTotal = Counter.build()
                .name("scim_filter_transformation_total")
                .help("SCIM filter transformation count")
                .labelNames("success")
                .register();
    }

}
