/*
 * Declares two licence checks that return a Boolean, one for a given user id and one with no user.
 */
package kd.epm.epbs.mservice;

public interface EpdmLicenceControlService {

    Boolean check(Long userId);

    Boolean check();
}
