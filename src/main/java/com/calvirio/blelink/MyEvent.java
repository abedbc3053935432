/*
 * Event object carrying a single string message in the public field msg.
 */
package com.calvirio.blelink;

public class MyEvent {
    public String msg;

    public MyEvent(String msg) {
        this.msg = msg;
    }

}
