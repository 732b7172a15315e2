-- Tables for MariaDB. Loading this file again keeps the tables and their rows.

-- Usage management
CREATE TABLE IF NOT EXISTS `um_license_category` (
    `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    `name` VARCHAR(100) NOT NULL
);

CREATE TABLE IF NOT EXISTS `um_role` (
    `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    `system` VARCHAR(10) NOT NULL,
    `client` VARCHAR(3) NOT NULL,
    `type` CHAR(1) NOT NULL, -- C: composite role, S: single role
    `role` VARCHAR(30) NOT NULL,
    `description` VARCHAR(255),
    `license_category_id` INT,
    `um_delete` TINYINT(1) NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS `um_role_comp` (
    `composite` INT NOT NULL,
    `single` INT NOT NULL,
    `um_delete` TINYINT(1) NOT NULL DEFAULT 0,
    PRIMARY KEY (`composite`, `single`)
);

CREATE TABLE IF NOT EXISTS `um_tcode` (
    `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    `tcode` VARCHAR(20) NOT NULL,
    `description` VARCHAR(255),
    `um_delete` TINYINT(1) NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS `um_role_tcode` (
    `role_id` INT NOT NULL,
    `tcode_id` INT NOT NULL,
    `um_delete` TINYINT(1) NOT NULL DEFAULT 0,
    PRIMARY KEY (`role_id`, `tcode_id`)
);

CREATE TABLE IF NOT EXISTS `um_user` (
    `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    `user` VARCHAR(12) NOT NULL,
    `um_delete` TINYINT(1) NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS `um_user_role` (
    `user_id` INT NOT NULL,
    `role_id` INT NOT NULL,
    `system` VARCHAR(10) NOT NULL,
    `client` VARCHAR(3) NOT NULL,
    `um_delete` TINYINT(1) NOT NULL DEFAULT 0,
    PRIMARY KEY (`user_id`, `role_id`)
);

-- Internal controls
CREATE TABLE IF NOT EXISTS `ic_group` (
    `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    `system` VARCHAR(10) NOT NULL,
    `client` VARCHAR(3) NOT NULL
);

-- A person who executes or approves controls of one system/client.
CREATE TABLE IF NOT EXISTS `ic_approver` (
    `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    `system` VARCHAR(10) NOT NULL,
    `client` VARCHAR(3) NOT NULL,
    `approver` VARCHAR(100) NOT NULL,
    `user` VARCHAR(12) NOT NULL,
    `email` VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS `ic_control` (
    `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    `group` INT NOT NULL,
    `name` VARCHAR(255) NOT NULL,
    `frequency` INT NOT NULL, -- 1 daily, 2 weekly, 3 monthly, 4 quarterly, 5 half-yearly, 6 yearly
    `start_date` DATE NOT NULL,
    `derived` TINYINT(1) NOT NULL DEFAULT 0,
    `active` TINYINT(1) NOT NULL DEFAULT 1,
    `send_mail` TINYINT(1) NOT NULL DEFAULT 1,
    `approver_id` INT
);

-- The executers of a control, the first with the lowest position.
CREATE TABLE IF NOT EXISTS `ic_control_executer` (
    `control_id` INT NOT NULL,
    `approver_id` INT NOT NULL,
    `position` INT NOT NULL DEFAULT 0,
    PRIMARY KEY (`control_id`, `approver_id`)
);

CREATE TABLE IF NOT EXISTS `ic_check` (
    `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    `control_id` INT NOT NULL,
    `created` DATE NOT NULL,
    `due_date` DATE NOT NULL,
    `executed` TINYINT(1) NOT NULL DEFAULT 0,
    `approved` TINYINT(1) NOT NULL DEFAULT 0,
    `mailed` TINYINT(1) NOT NULL DEFAULT 0
);

-- The executers of a check, copied from its control when the check is created.
CREATE TABLE IF NOT EXISTS `ic_check_executer` (
    `check_id` INT NOT NULL,
    `approver_id` INT NOT NULL,
    `position` INT NOT NULL DEFAULT 0,
    PRIMARY KEY (`check_id`, `approver_id`)
);

CREATE TABLE IF NOT EXISTS `ic_settings` (
    `system` VARCHAR(10) NOT NULL,
    `client` VARCHAR(3) NOT NULL,
    `language` ENUM('ENGLISH', 'GERMAN') NOT NULL DEFAULT 'ENGLISH',
    `mail_to_executer` TINYINT(1) NOT NULL DEFAULT 0,
    `sender_mail` VARCHAR(255) NOT NULL,
    `frequency` INT NOT NULL DEFAULT 2, -- how often overdue mail goes out, as in ic_control
    PRIMARY KEY (`system`, `client`)
);

-- When overdue mail last went out.
CREATE TABLE IF NOT EXISTS `ic_overdue_check` (
    `system` VARCHAR(10) NOT NULL,
    `client` VARCHAR(3) NOT NULL,
    `timestamp` DATETIME NOT NULL,
    UNIQUE KEY (`system`, `client`)
);
