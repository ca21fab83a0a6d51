/*
 * Defines the entity behind sqlHbPerson: a Long key the database generates through an identity
 * column, a name column limited to 40 characters, and an Integer age, each reached through a plain
 * getter and setter.
 */
package com.belvenix.hibernate;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

/** A user's own mapped entity (listed in the test settings' hibernate.mappings). */
@Entity
public class SqlTestPerson {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @Column(length = 40)
    private String name;
    private Integer age;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Integer getAge() { return age; }
    public void setAge(Integer age) { this.age = age; }
}
