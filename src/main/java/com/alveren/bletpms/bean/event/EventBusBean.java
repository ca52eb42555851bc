package com.alveren.bletpms.bean.event;

public class EventBusBean<T> {
    private final EventTag tag;
    private final T data;

    public EventBusBean(EventTag tag) {
        this(tag, null);
    }

    public EventBusBean(EventTag tag, T data) {
        this.tag = tag;
        this.data = data;
    }

    public EventTag getTag() {
        return tag;
    }

    public T getData() {
        return data;
    }
}
