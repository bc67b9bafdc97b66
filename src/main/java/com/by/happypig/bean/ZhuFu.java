package com.by.happypig.bean;

import java.util.List;

/**
 * The daily blessings served as happydog/zhufu.json: a version and one entry per day.
 */
public class ZhuFu {

    private int version;
    private List<BodyBean> body;

    public int getVersion() {
        return version;
    }

    public List<BodyBean> getBody() {
        return body;
    }

    public static class BodyBean {
        /**
         * date : 2018.01.01 (yyyy.MM.dd)
         * audio : url of the blessing's mp3
         * move : the robot's moves, two decimal digits each, e.g. "010203"
         */
        private String date;
        private String audio;
        private String move;

        public String getDate() {
            return date;
        }

        public String getAudio() {
            return audio;
        }

        public String getMove() {
            return move;
        }
    }
}
