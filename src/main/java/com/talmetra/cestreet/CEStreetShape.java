/*
 * Holds StreetType, whose five constants each carry a display label; only JunctionEntry's label,
 * "Junction Entry", differs from its name.
 */
package com.talmetra.cestreet;

public class CEStreetShape {

    public enum StreetType {
        Crossing("Crossing"),
        Sidewalk("Sidewalk"),
        Street("Street"),
        Junction("Junction"),
        JunctionEntry("Junction Entry"),
        ;

        StreetType(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        private String label;
    }

}
