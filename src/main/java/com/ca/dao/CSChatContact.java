package com.ca.dao;

import java.util.List;

/**
 * A contact card sent or received as a chat message: a name plus numbers and their labels, which
 * run parallel to each other (the label at index i belongs to the number at index i).
 */
public class CSChatContact {

    private String name = "";
    private List<String> numbers;
    private List<String> labels;

    public CSChatContact(String name, List<String> numbers, List<String> labels) {
        this.name = name;
        this.numbers = numbers;
        this.labels = labels;
    }

    public String getName() {
        return name;
    }

    public List<String> getNumbers() {
        return numbers;
    }

    public List<String> getLabels() {
        return labels;
    }
}
