package com.by.happypig.bean;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;

/**
 * The adopted pig: its stats (0..100), growth, birth and last-seen times, whether it lives, and
 * the minute countdowns (*Res) to the next drop of each stat.
 */
@Entity
public class HappyDog {

    @Id
    private Long id;
    private float growUp;
    private int hunger;
    private int health;
    private int mood;
    private long birthTime;
    private boolean isLife;
    private long time;
    private int hungerRes;
    private int healthyRes;
    private int moodResHu;
    private int moodResHe;
    private int diePoint;

    @Generated
    public HappyDog(Long id, float growUp, int hunger, int health, int mood, long birthTime,
            boolean isLife, long time, int hungerRes, int healthyRes, int moodResHu, int moodResHe,
            int diePoint) {
        this.id = id;
        this.growUp = growUp;
        this.hunger = hunger;
        this.health = health;
        this.mood = mood;
        this.birthTime = birthTime;
        this.isLife = isLife;
        this.time = time;
        this.hungerRes = hungerRes;
        this.healthyRes = healthyRes;
        this.moodResHu = moodResHu;
        this.moodResHe = moodResHe;
        this.diePoint = diePoint;
    }

    @Generated
    public HappyDog() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public float getGrowUp() {
        return this.growUp;
    }

    public void setGrowUp(float growUp) {
        this.growUp = growUp;
    }

    public int getHunger() {
        return this.hunger;
    }

    public void setHunger(int hunger) {
        this.hunger = hunger;
    }

    public int getHealth() {
        return this.health;
    }

    public void setHealth(int health) {
        this.health = health;
    }

    public int getMood() {
        return this.mood;
    }

    public void setMood(int mood) {
        this.mood = mood;
    }

    public long getBirthTime() {
        return this.birthTime;
    }

    public void setBirthTime(long birthTime) {
        this.birthTime = birthTime;
    }

    public boolean getIsLife() {
        return this.isLife;
    }

    public void setIsLife(boolean isLife) {
        this.isLife = isLife;
    }

    public long getTime() {
        return this.time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getHungerRes() {
        return this.hungerRes;
    }

    public void setHungerRes(int hungerRes) {
        this.hungerRes = hungerRes;
    }

    public int getHealthyRes() {
        return this.healthyRes;
    }

    public void setHealthyRes(int healthyRes) {
        this.healthyRes = healthyRes;
    }

    public int getMoodResHu() {
        return this.moodResHu;
    }

    public void setMoodResHu(int moodResHu) {
        this.moodResHu = moodResHu;
    }

    public int getMoodResHe() {
        return this.moodResHe;
    }

    public void setMoodResHe(int moodResHe) {
        this.moodResHe = moodResHe;
    }

    public int getDiePoint() {
        return this.diePoint;
    }

    public void setDiePoint(int diePoint) {
        this.diePoint = diePoint;
    }
}
