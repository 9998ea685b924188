/*
 * Maps the items of a circular menu onto angles and keeps the scroll state behind them.
 * setItemCount, called directly or through angleFor, fixes the start angle and the allowed offset
 * range. The scroll methods move offset within that range, and itemAngle turns an index into
 * startAngle plus offset plus 30 degrees per step. A five-slot ring buffer, filled by recordSample
 * and read by computeVelocity, estimates a fling velocity that velocityStep turns into a distance.
 * snapForward and snapBackward return the nearest whole 30-degree position without moving.
 */
package com.norvevio.smarttouch.floating.widget;

public class RotationScroller {
    
    private int itemCount = 0;
    private float startAngle = 0; // 第一项的角度
    private float offset = 0; // 默认偏移量
    private float minOffset = 0; // 滑入时最小的偏移量
    private float maxOffset = 0; // 滑动时最大的偏移量
    /**
     * Becomes true on the first setItemCount call; it only lets that call report that it was the
     * first.
     */
    private boolean initialized = false;

    /**
     * sampleIndex points at the newest slot of the two five-element arrays and is -1 before any
     * sample; lastSampleTime 0 means the next recordSample only stores the time.
     */
    private long lastSampleTime = 0;
    private float velocity;
    private float[] velocitySamples = new float[5];
    private long[] sampleTimes = new long[5];
    private int sampleIndex = -1;


    /**
     * The index is clamped to 1..15, and each step adds 30 degrees. For example, with 3 items
     * startAngle is 75, so at offset 0 index 2 gets 105. Items more than one place outside the
     * first-to-last visible window get angle 0.
     */
    private float itemAngle(int itemIndex) {
        itemIndex = Math.min(Math.max(itemIndex, 1), 15);
        float angle = (startAngle + offset) + 30*(itemIndex-1);
        // Java's % keeps the sign of the dividend, so a sum of -30 stays -30 and is lifted to 330
        // below.
        angle = angle % 360;
        if (angle < 0)
            angle += 360;
        else
            if (angle == -0.0f)
                angle = 0;
        if ((itemIndex < (getFirstVisible() - 1))
            || itemIndex > (getLastVisible() + 1))
            angle = 0;
        return angle;
    }

    /**
     * 取得当前的偏移量
     */
    public float getOffset() {
        return offset;
    }

    /**
     * 按当前速度计算距离
     * @param msStep 时间步长
     * @param absMax 距离上限
     */
    public float velocityStep(int msStep, float absMax) {
        // Only an upper cap is applied; a negative velocity gives a negative distance that absMax
        // does not bound.
        float tmp = msStep * velocity;
        if (tmp > absMax)
            tmp = absMax;
        return (tmp);
    }

    /**
     * 取得对应的角度位置
     * @param itemAll 元素总数
     * @param itemIndex 元素的index
     */
    public float angleFor(int itemAll, int itemIndex) {
        // setItemCount runs only when the capped count changes, so calling this for every item
        // recomputes the range once per count change.
        if (itemAll > 16)
            itemAll = 16;
        if (itemAll != itemCount) {
            setItemCount(itemAll);
            offset = Math.max(offset, minOffset);
            offset = Math.min(offset, maxOffset);
        }
        return itemAngle(itemIndex);
    }

    /**
     * 对速度进行采集，推算当前时间片内的速度
     * @param dist 移动的距离
     * @param curTime 采样时间
     */
    public void recordSample(float dist, long curTime) {
        // The first sample after a reset only records the time, because a velocity needs a span
        // between two times.
        if (lastSampleTime == 0) {
            lastSampleTime = curTime;
            return;
        }
        // The buffer wraps: after slot 4 the next write goes to slot 0, overwriting the oldest
        // sample.
        int nextSample = sampleIndex + 1;
        if (nextSample >= sampleTimes.length || nextSample < 0)
            nextSample = 0;
        long span = (curTime - lastSampleTime);
        // A sample with a zero or negative span is dropped and lastSampleTime stays. Otherwise
        // velocity is distance per unit of curTime; for example 12 over a span of 20 gives 0.6.
        if (span > 0) {
            velocitySamples[nextSample] = dist / span;
            sampleTimes[nextSample] = curTime;
            sampleIndex = nextSample;
            lastSampleTime = curTime;
        }
    }

    /**
     * 移动指定距离，并返回是否发生了变化
     * @param distanceY 移动的距离
     * @return true = 移动后的值与之前的值不同，false 为相同
     */
    public boolean scrollBy(float distanceY) {
        // The result is true only if the clamped offset differs from the old one.
        float tmp = offset + (distanceY);
        tmp = Math.max(tmp, minOffset);
        tmp = Math.min(tmp, maxOffset);
        boolean bDiff = (tmp != offset);
        offset = tmp;
        return bDiff;
    }

    /**
     * 设置有多少个扇区，返回是否第一次初始化
     * @param itemCount 扇区的数量
     */
    public boolean setItemCount(int itemCount) {
        boolean bFirstTime = (!initialized);
        this.itemCount = Math.min(itemCount, 16);
        // 计算起始扇区的角度
        int realCount;
        // startAngle centres up to seven sectors: realCount is clamped to 2..7 and startAngle = (8
        // - realCount) * 15, so 7 items give 15 and 2 or fewer give 90.
        final int STD_COUNT = 7;
        realCount = Math.max(this.itemCount, 2);
        realCount = Math.min(realCount, STD_COUNT);
        startAngle = STD_COUNT + 1 - realCount;
        startAngle *= 15;

        //如果大于扇区的个数，则向负方向移动，否则为0
        if (itemCount <= STD_COUNT) {
            maxOffset = 0;
            minOffset = 0;
        }
        else {
            maxOffset = 0;
            // Example: 10 items leave 3 to scroll, so offset may run from -90 to 0.
            realCount = this.itemCount;
            realCount -= 7; // 减去展示的个数,余下的就是要滚动的位数
            minOffset = -30f * realCount;//向下滚动的话需要偏移这么多
        }
        // The current offset is pulled into the new range, so a smaller count can move the view.
        offset = Math.max(offset, minOffset);
        offset = Math.min(offset, maxOffset);
        initialized = true;
        return bFirstTime;
    }

    /**
     * 取当前可视区域首个元素的index
     * @return 返回当前可视区域首个元素的index
     */
    public int getFirstVisible() {
        // Each full 30 degrees of negative offset hides one more item: offset -75 truncates to -2,
        // giving first visible 3. When itemCount is 0 or 1, the upper bound wins and the result
        // falls below 1.
        int tmp = (int)(offset / 30);
        tmp = Math.abs(tmp) + 1;
        tmp = Math.max(tmp, 1);
        tmp = Math.min(tmp, itemCount-1);
        return tmp;
    }

    /**
     * 后退指定的距离
     * @param distanceY 后退的距离
     * @return 偏移量是否发生了变化
     */
    public boolean scrollBackBy(float distanceY) {
        float tmp = offset - (distanceY);
        tmp = Math.max(tmp, minOffset);
        tmp = Math.min(tmp, maxOffset);
        boolean bDiff = (tmp != offset);
        offset = tmp;
        return bDiff;
    }

    public int getLastVisible() {
        
        int index = getFirstVisible();
        
        int visibleCount = 5; // 默认显示5个

        // The window covers the first visible index plus five more, within the same 1..itemCount-1
        // bounds.
        index += visibleCount;

        index = Math.max(index, 1);
        index = Math.min(index, itemCount-1);

        return index;
    }

    /**
     * 设置当前的偏移量，由外部进行调用
     * @param offset 新的偏移量
     * @return 是否与之前的位置不同
     */
    public boolean setOffset(float offset) {
        // The flag compares the requested value before clamping, so a request outside the range
        // reports true even if the stored offset does not move.
        boolean bDiff = (offset != this.offset);
        this.offset = offset;
        this.offset = Math.max(this.offset, minOffset);
        this.offset = Math.min(this.offset, maxOffset);
        return bDiff;
    }

    /**
     * 从当前进行滚动（往第一项移动）
     * 计算对齐到扇区后的偏移值
     * @param dist 移动的距离
     * @return 对齐到30的整数倍的偏移值
     */
    public float snapForward(float dist) {
        int mulPos;
        // Only a target is computed; offset is not changed. Halves round away from zero: a clamped
        // -40 gives (40 + 15) / 30 = 1 and returns -30, while -50 gives 2 and returns -60.
        float tmpOffset = offset + dist;
        tmpOffset = Math.max(tmpOffset, minOffset);
        tmpOffset = Math.min(tmpOffset, maxOffset);
        if (tmpOffset < 0) {
            mulPos = (int)((tmpOffset * (-1.0f) + 15f) / 30); // 应该回滚的扇区
            return -(mulPos * 30f);
        } else {
            mulPos = (int)((tmpOffset + 15f) / 30); // 应该回滚的扇区
            return (mulPos * 30f);
        }
    }

    public void resetSamples() {
        // After this, computeVelocity yields 0 until new samples arrive.
        sampleIndex = -1;
        lastSampleTime = 0;
        velocity = 0;
        for (int i = 0; i < 5; ++ i) {
            velocitySamples[i] = 0;
            sampleTimes[i] = 0;
        }
    }

    /**
     * 从当前进行滚动（往最后一项移动）
     * 计算对齐到扇区后的偏移值
     * @param dist 移动的距离
     * @return 对齐到30的整数倍的偏移值
     */
    public float snapBackward(float dist) {
        int mulPos;
        // Same rounding as snapForward, with dist subtracted instead of added.
        float tmpOffset = offset - dist;
        tmpOffset = Math.max(tmpOffset, minOffset);
        tmpOffset = Math.min(tmpOffset, maxOffset);
        if (tmpOffset < 0) {
            mulPos = (int)((tmpOffset * (-1.0f) + 15f) / 30); // 应该回滚的扇区
            return -(mulPos * 30f);
        } else {
            mulPos = (int)((tmpOffset + 15f) / 30); // 应该回滚的扇区
            return (mulPos * 30f);
        }
    }

    public void computeVelocity() {
        // The slot before 0 is taken as 4, and with no samples the newest slot is taken as 0.
        int secondLastIndex = sampleIndex-1;
        if (secondLastIndex < 0 || secondLastIndex >= sampleTimes.length)
            secondLastIndex = 4;
        int lastIndex = sampleIndex;
        if (lastIndex < 0 || lastIndex >= sampleTimes.length)
            lastIndex = 0;
        // An empty previous slot falls back to the newest one, which gives zero acceleration.
        if (velocitySamples[secondLastIndex] == 0)
            secondLastIndex = lastIndex;
        float fAcceleration = velocitySamples[lastIndex] - velocitySamples[secondLastIndex];
        float accelerationTime = 1.0f*(sampleTimes[lastIndex] - sampleTimes[secondLastIndex]);
        float averageAccel = fAcceleration/accelerationTime;
        // Avoids 0/0 giving NaN when both indices name the same slot.
        if (fAcceleration == 0)
            averageAccel = 0;
        // Velocity is extrapolated one time unit ahead: samples 0.5 at time 100 and 0.7 at time
        // 120 give 0.2 / 20 = 0.01, so velocity is 0.71.
        velocity = velocitySamples[lastIndex] + averageAccel;
    }

};
