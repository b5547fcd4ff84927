package com.obvavik.base.web;

import java.util.List;

/**
 * The details of a member that decide where it may sign in: its flags, e.g. "admin".
 */
public record UserDetails(List<String> flags) {
}
