/*
 * Maps the mcx_dispatcher table, one row per extension number. DispatcherChannel and ExtensionRule
 * join this table on extension_number to pick out dispatchers.
 */
package com.welrozo.ppdrconference.entity;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
@Entity
@Table(name = "mcx_dispatcher")
public class Dispatcher {
    @Id
    private String extensionNumber;
    private String userType;

}
