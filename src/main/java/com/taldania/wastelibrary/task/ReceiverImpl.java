package com.taldania.wastelibrary.task;

/**
 * Callbacks for task results, progress updates and cancellation. Each callback carries the task
 * class that raised it.
 */
public interface ReceiverImpl {
    void onResponseReceive(Object data, Class<? extends AbstractTask> taskClass);

    void onUpdate(String title, String text, Class<? extends AbstractTask> taskClass);

    void onCancel(Class<? extends AbstractTask> taskClass);
}
