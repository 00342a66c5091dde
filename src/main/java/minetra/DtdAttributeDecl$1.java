package minetra;
