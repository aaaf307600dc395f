package com.taldania.wastelibrary.task;

/**
 * Implements every receiver callback as an empty method. A subclass overrides only the callbacks
 * it needs.
 */
public class Receiver implements ReceiverImpl {
    @Override
    public void onResponseReceive(Object data, Class<? extends AbstractTask> taskClass) {

    }

    @Override
    public void onUpdate(String title, String text, Class<? extends AbstractTask> taskClass) {

    }

    @Override
    public void onCancel(Class<? extends AbstractTask> taskClass) {

    }


}
