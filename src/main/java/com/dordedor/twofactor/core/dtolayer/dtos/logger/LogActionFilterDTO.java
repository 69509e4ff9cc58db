/*
 * Adds a page number and a start and finish date to the logged-action fields. The hand-written
 * builder, reached through shortBuilder, collects three inherited string fields and the two dates.
 * It then assembles the object through the all-args constructor and setters.
 */
package com.dordedor.twofactor.core.dtolayer.dtos.logger;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class LogActionFilterDTO extends LogActionDTO {

    private int page;
    private Date startDate;
    private Date finishDate;

    public static LogActionFilterDTOBuilder shortBuilder() {
        return new LogActionFilterDTOBuilder();
    }

    public static class LogActionFilterDTOBuilder {

        private String username;
        private String action;
        private String userIp;
        private Date startDate;
        private Date finishDate;

        /**
         * Package-private, so code elsewhere gets a builder only through shortBuilder.
         */
        LogActionFilterDTOBuilder() {
        }

        public LogActionFilterDTOBuilder startDate(Date startDate) {
            this.startDate = startDate;
            return this;
        }

        public LogActionFilterDTOBuilder finishDate(Date finishDate) {
            this.finishDate = finishDate;
            return this;
        }

        public LogActionFilterDTOBuilder username(String username) {
            this.username = username;
            return this;
        }

        public LogActionFilterDTOBuilder action(String action) {
            this.action = action;
            return this;
        }

        public LogActionFilterDTOBuilder userIp(String userIp) {
            this.userIp = userIp;
            return this;
        }

        public LogActionFilterDTO build() {
            // The generated constructor takes only this class's own fields, so page is fixed at 0
            // and the inherited values go through setters; date and adminUsername stay null.
            LogActionFilterDTO logActionFilterDTO = new LogActionFilterDTO(0, startDate, finishDate);

            logActionFilterDTO.setUsername(username);
            logActionFilterDTO.setAction(action);
            logActionFilterDTO.setUserIp(userIp);

            return logActionFilterDTO;
        }

    }

}
