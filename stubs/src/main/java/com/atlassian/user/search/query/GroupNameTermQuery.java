// Stand-in for the host API type of the same name (written from this plug-in's callers only).
package com.atlassian.user.search.query;

import com.atlassian.user.Group;

public class GroupNameTermQuery implements Query<Group> {
    private final String term;
    private final String matchingRule;

    /** matchingRule as the callers pass it ("contains", "starts_with"); null means exact match. */
    public GroupNameTermQuery(String term, String matchingRule) {
        this.term = term;
        this.matchingRule = matchingRule;
    }

    public String getTerm() {
        return term;
    }

    public String getMatchingRule() {
        return matchingRule;
    }
}
