/* Glide: empty stand-in for a blocked ad script */
