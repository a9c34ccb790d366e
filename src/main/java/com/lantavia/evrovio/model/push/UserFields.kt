/*
 * The user_fields object of a push: the free part a sender adds for the user; nothing native reads
 * its content.
 */
package com.lantavia.evrovio.model.push

class UserFields
