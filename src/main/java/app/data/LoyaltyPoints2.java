package app.data;

import androidx.annotation.NonNull;

import java.io.Serializable;

/**
 * One prize of a loyalty program's grid: so many points buy so much money off an order.
 */
public class LoyaltyPoints2 implements Serializable, Comparable<LoyaltyPoints2> {
    private int points;
    private double money;

    public LoyaltyPoints2() {
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    /**
     * Fewest points first.
     */
    @Override
    public int compareTo(@NonNull LoyaltyPoints2 other) {
        return Integer.compare(points, other.points);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LoyaltyPoints2 && ((LoyaltyPoints2) o).points == points && ((LoyaltyPoints2) o).money == money;
    }

    @Override
    public int hashCode() {
        return points * 31 + Double.hashCode(money);
    }
}
