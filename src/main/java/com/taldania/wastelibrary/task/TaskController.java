/*
 * Routes task callbacks (result, progress, cancel) to listeners that asked for one task class. The
 * single controller installs its own dispatcher as the receiver shared by tasks through
 * AbstractTask.setReceiver. It keeps a list of receiver/class pairs, and each callback is
 * forwarded to every pair whose class equals the reported one. getInstance must run before tasks
 * report for this routing to be in place.
 */
package com.taldania.wastelibrary.task;

import java.util.ArrayList;
import java.util.List;

public final class TaskController {

    private static TaskController instance;

    private List<FocusedReceiver> focusedReceivers;

    /**
     * Matches by exact Class, so subclasses of a registered task are not delivered. Because
     * register rejects duplicate pairs, each listener is called at most once per callback.
     */
    private Receiver mainReceiver = new Receiver() {

        @Override
        public void onResponseReceive(Object response, Class<? extends AbstractTask> taskClass) {
            for (int i = 0; i < focusedReceivers.size(); i++) {
                if (focusedReceivers.get(i).getTaskClass() == taskClass) {
                    focusedReceivers.get(i).getReceiver().onResponseReceive(response, taskClass);
                }
            }
        }

        @Override
        public void onUpdate(String title, String message, Class<? extends AbstractTask> taskClass) {
            for (int i = 0; i < focusedReceivers.size(); i++) {
                if (focusedReceivers.get(i).getTaskClass() == taskClass) {
                    focusedReceivers.get(i).getReceiver().onUpdate(title, message, taskClass);
                }
            }
        }

        @Override
        public void onCancel(Class<? extends AbstractTask> taskClass) {
            for (int i = 0; i < focusedReceivers.size(); i++) {
                if (focusedReceivers.get(i).getTaskClass() == taskClass) {
                    focusedReceivers.get(i).getReceiver().onCancel(taskClass);
                }
            }
        }
    };

    public static TaskController getInstance() {
        if (instance == null)
            instance = new TaskController();
        return instance;
    }

    private TaskController() {
        // mainReceiver is a field initializer, so it is already built when the constructor body
        // runs.
        AbstractTask.setReceiver(mainReceiver);
        focusedReceivers = new ArrayList<FocusedReceiver>();
    }

    public void register(Receiver receiver, Class<? extends AbstractTask> taskClass) {
        // A duplicate needs both an equal receiver and an equal class; the same listener
        // registered for another class gets its own entry.
        FocusedReceiver receiver1 = new FocusedReceiver(receiver, taskClass);
        for (int i = 0; i < focusedReceivers.size(); i++) {
            if (focusedReceivers.get(i).isSame(receiver1)) {
                return;
            }
        }
        focusedReceivers.add(receiver1);
    }

    public void unregister(Receiver receiver) {
        // Walks backwards so a removal does not shift an unvisited entry into the current index;
        // entries for every class are removed.
        for (int i = focusedReceivers.size() - 1; i >= 0; i--) {
            if (focusedReceivers.get(i).isSameReceiver(receiver)) {
                focusedReceivers.remove(i);
            }
        }
    }

    /**
     * One registration: a listener plus the task class it listens to.
     */
    public class FocusedReceiver {

        private Receiver receiver;
        private Class<? extends AbstractTask> taskClass;

        public FocusedReceiver(Receiver receiver, Class<? extends AbstractTask> cls) {
            this.receiver = receiver;
            this.taskClass = cls;
        }

        public Class<? extends AbstractTask> getTaskClass() {
            return taskClass;
        }

        public Receiver getReceiver() {
            return receiver;
        }

        public boolean isSame(FocusedReceiver compare) {
            if (compare.receiver.equals(this.receiver) && compare.taskClass.equals(this.taskClass)) {
                return true;
            }
            return false;
        }

        public boolean isSameReceiver(Receiver recv) {
            if (this.receiver.equals(recv)) {
                return true;
            }
            return false;
        }

        public boolean isSameInstance(Class<? extends AbstractTask> cls) {
            if (this.taskClass.getName().equals(cls.getName())) {
                return true;
            }
            return false;
        }
    }
}
