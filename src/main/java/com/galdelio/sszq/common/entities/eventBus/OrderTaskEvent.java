/*
 * Mutable message object that pairs an integer event code with a TaskPoi. The three public
 * constants are the codes it is built with. Both fields can be given through the two-argument
 * constructor or set later through the setters.
 */
package com.galdelio.sszq.common.entities.eventBus;

import com.galdelio.sszq.common.entities.TaskPoi;

 public class OrderTaskEvent {
    public static final int CLAIM_SHOP = 1; //领任务时点了商家
    public static final int PLACE_ORDER = 2;
    public static final int OTHER_SHOP = 3;
    private int eventType;
     private TaskPoi taskPoi;

     public OrderTaskEvent() {
    }

    public OrderTaskEvent(int eventType, TaskPoi taskPoi){
        this.eventType = eventType;
        this.taskPoi = taskPoi;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public TaskPoi getTaskPoi() {
        return taskPoi;
    }

    public void setTaskPoi(TaskPoi taskPoi) {
        this.taskPoi = taskPoi;
    }
}
