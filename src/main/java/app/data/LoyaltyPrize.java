package app.data;

import androidx.annotation.NonNull;

import java.io.Serializable;

/**
 * One prize of a loyalty program's grid: so many points buy so much money off an order.
 */
public class LoyaltyPrize implements Serializable, Comparable<LoyaltyPrize> {
    private int points;
    private double money;

    public LoyaltyPrize() {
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
    public int compareTo(@NonNull LoyaltyPrize other) {
        return Integer.compare(points, other.points);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LoyaltyPrize && ((LoyaltyPrize) o).points == points && ((LoyaltyPrize) o).money == money;
    }

    @Override
    public int hashCode() {
        return points * 31 + Double.hashCode(money);
    }
}
