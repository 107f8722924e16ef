/*
 * Holds a list of class-name strings and a list of OperSchedulingDay entries, each pairing a day
 * string with a class name; nothing here links the two lists or checks the day format.
 */
package com.lanvavex.shoppingguide.Community.stuff;

import java.util.List;

public class PaiBanConEntity {
    private List<String> classNameS;
    private List<OperSchedulingDay> operSchedulingDay;

    public List<OperSchedulingDay> getOperSchedulingDay() {
        return operSchedulingDay;
    }

    public void setOperSchedulingDay(List<OperSchedulingDay> operSchedulingDay) {
        this.operSchedulingDay = operSchedulingDay;
    }

    public List<String> getClassNameS() {
        return classNameS;
    }

    public void setClassNameS(List<String> classNameS) {
        this.classNameS = classNameS;
    }

    /**
     * This is a non-static inner class, so each entry needs an enclosing PaiBanConEntity to be
     * created and keeps a reference to it.
     */
    public class OperSchedulingDay{
        private String day;
        private String className;

        public void setDay(String day) {
            this.day = day;
        }

        public void setClassName(String className) {
            this.className = className;
        }

        public String getDay() {
            return day;
        }

        public String getClassName() {
            return className;
        }
    }
}
