/*
 * Holds one static executor backed by a single thread, so tasks submitted to it run one at a time,
 * in order.
 */
package com.belvidex.model.engineer;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class UniqueExecutor {

    public final static Executor executor = Executors.newFixedThreadPool(1);

}
