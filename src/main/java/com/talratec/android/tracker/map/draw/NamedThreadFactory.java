/*
 * Creates threads for an executor at normal priority and gives each one the same name when a name
 * was supplied; a null name keeps the default thread name.
 */
package com.talratec.android.tracker.map.draw;

import java.util.concurrent.ThreadFactory;

final public class NamedThreadFactory implements ThreadFactory
{
    private final String name;
    private final int priority = Thread.NORM_PRIORITY;

    public NamedThreadFactory(String name)
    {
        this.name = name;
    }

    @Override
    public final Thread newThread(Runnable r)
    {
        Thread thread = new Thread(r);
        thread.setPriority(priority);
        if (name!=null)
            thread.setName(name);
        return thread;
    }

}
