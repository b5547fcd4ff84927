package com.obvavik.base.web;

/**
 * Request parameters that generators read, by their names.
 */
public enum StandardParameters {
  index, admin, ticket, date, from, to, page, pagesize, single_day, include_info, include_types
}
